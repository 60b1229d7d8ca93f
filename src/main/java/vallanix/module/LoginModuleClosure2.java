/*
 * Runnable that, each time it runs, calls revalidate on the LoginModule given to its constructor.
 */
package vallanix.module;

class LoginModuleClosure2 implements Runnable {
    final LoginModule loginModule;


    LoginModuleClosure2(LoginModule module) {
        loginModule = module;
    }


    /**
     * Revalidates the login module.
     */
    public void run() {
        loginModule.revalidate();
    }
}
