// 宿主平台类的替身（stand-in for the host platform）。
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态对象：按属性名存取的值
 */
public class DynamicObject {

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }
}
