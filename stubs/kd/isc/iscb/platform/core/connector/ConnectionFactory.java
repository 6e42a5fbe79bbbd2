// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.server.MetaType;

/**
 * 连接器工厂
 */
public interface ConnectionFactory {

    ConnectionWrapper create(DynamicObject cfg);

    void test(ConnectionWrapper cn);

    Map<String, MetaType> getMetaList(ConnectionWrapper cn);

    boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn);
}
