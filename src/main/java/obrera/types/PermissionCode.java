/*
 * Permission codes, each carrying a distinct int; valueOf(int) and fromInt(int) map an int back to
 * its constant through a map that the constructor fills.
 */
package obrera.types;

import java.util.HashMap;

/**
 * Defines permission type codes for Romexis application
 */
public enum PermissionCode {
    
    CREATE_LICENSE_FILES(1),
    CREATE_AND_EDIT_LICENSES(2),
    RETRIEVE_LEAN_DATA(3),
    CREATE_AND_EDIT_USERS(4),
    DELETE_LICENSES(5);

    private final int m_Value;
    
    public static PermissionCode valueOf(int i) {
        if (!m_Instances.containsKey(i)) {
            throw new IllegalArgumentException(
                    "PermissionCode: no instance for int value, " + i);
        }

        return m_Instances.get(i);
    }

    /**
     * Has no initializer: enum constants are built before the enum's static fields are set, so
     * register creates this map lazily, and an initializer would run later and replace the filled
     * map.
     */
    private static HashMap<Integer, PermissionCode> m_Instances;

    public static PermissionCode fromInt(int n) {
        return m_Instances.get(n);
    }

    public int intValue() {
        return m_Value;
    }

    PermissionCode(int value) {
        m_Value = value;

        register(this);
    }

    
    private static void register(PermissionCode e) {
        if (m_Instances == null) {
            m_Instances = new HashMap<Integer, PermissionCode>();
        }

        if (m_Instances.containsKey(e.intValue())) {
            throw new IllegalArgumentException(
                    "PermissionCode: duplicate int value, " + e.intValue());
        }

        m_Instances.put(e.intValue(), e);
    }
}
