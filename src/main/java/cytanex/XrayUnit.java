/*
 * Extends Unit with Serializable and adds four getters describing the unit's type, GUI software
 * version and sensors.
 */
package cytanex;

import java.io.Serializable;

import garrerex.Unit;

public interface XrayUnit extends Serializable, Unit
{

    public String getPromaxType();

    public int    getPromaxTypeInt();

    public String getPromaxProGuiSwVersion();

    public String getPromaxSensors();

}
