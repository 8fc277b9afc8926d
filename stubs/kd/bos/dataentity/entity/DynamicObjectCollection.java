// Stand-in for the platform's DynamicObjectCollection (no registry serves kd.bos): a list of rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
