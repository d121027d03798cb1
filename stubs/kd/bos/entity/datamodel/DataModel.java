// Stand-in of the platform: the plain page model that the host creates; each entry's rows, the same list each time.
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataModel implements IDataModel {

    private final Map<String, DynamicObjectCollection> entries = new ConcurrentHashMap<>();

    @Override
    public DynamicObjectCollection getEntryEntity(String name) {
        return entries.computeIfAbsent(name, n -> new DynamicObjectCollection());
    }
}
