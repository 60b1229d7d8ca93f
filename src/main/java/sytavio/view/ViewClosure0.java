/*
 * Declares a package-private class with no fields or methods.
 */
package sytavio.view;

class ViewClosure0 {
	
}
