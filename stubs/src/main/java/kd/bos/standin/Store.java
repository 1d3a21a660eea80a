// Part of the host stand-in: the in-memory database. Entities by name, rows by pk, loaded
// from a JSON seed ({"entity": [{"field": value, "entry": [{...}], "ref": pk}]}). Readers get
// copies; saving writes a copy back, references kept as pks.
package kd.bos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    /** Empties the store and the host's recorded state. */
    public static synchronized void clear() {
        DATA.clear();
        Host.reset();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static void loadSeedFile(Path path) throws IOException {
        loadSeed(Files.readString(path, StandardCharsets.UTF_8));
    }

    /** Adds the rows of a JSON seed: entity name to a list of rows. */
    public static synchronized void loadSeed(String json) {
        JSONObject seed = JSON.parseObject(json);
        for (String entity : seed.keySet()) {
            DynamicObjectType type = Metadata.type(entity);
            for (Object row : seed.getJSONArray(entity)) {
                DynamicObject obj = fromJson(type, (JSONObject) row);
                table(entity).put(pk(obj.getPkValue()), obj);
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject row) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : row.keySet()) {
            DynamicProperty p = type.getProperty(key);
            if (p == null) {
                throw new IllegalArgumentException("No property " + key + " on " + type.getName());
            }
            Object v = row.get(key);
            if (v instanceof JSONArray && p.getItemType() != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    rows.add(item instanceof JSONObject ? fromJson(p.getItemType(), (JSONObject) item)
                            : mref(p.getItemType(), item));
                }
            } else {
                obj.set(key, v instanceof JSONObject ? ((JSONObject) v).toJavaObject(OrmLocaleValue.class) : v);
            }
        }
        if (obj.getLong("id") == 0) {
            obj.set("id", newId());
        }
        return obj;
    }

    private static DynamicObject mref(DynamicObjectType type, Object pk) {
        DynamicObject item = new DynamicObject(type);
        item.set("fbasedataid", pk);
        return item;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static Object pk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject row = table(entity).get(pk(pk));
        return row == null ? null : copy(row, true);
    }

    public static DynamicObject loadRef(String entity, Object pk) {
        return entity == null ? null : get(entity, pk);
    }

    /** Copies of all stored rows of an entity. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            rows.add(copy(row, true));
        }
        return rows;
    }

    public static synchronized boolean contains(String entity, Object pk) {
        return table(entity).containsKey(pk(pk));
    }

    /** Writes a copy of the object (a new pk when it has none) and returns its pk. */
    public static synchronized Object save(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", newId());
        }
        obj.getDataEntityState().setFromDatabase(true);
        table(obj.getDataEntityType().getName()).put(pk(obj.getPkValue()), copy(obj, false));
        return obj.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(pk(pk)) != null;
    }

    public static Collection<String> entities() {
        return DATA.keySet();
    }

    /** A deep copy; references are kept by pk and loaded again when read. */
    public static DynamicObject copy(DynamicObject src, boolean fromDatabase) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (DynamicProperty p : src.getDynamicObjectType().getProperties()) {
            Object v = src.getRaw(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, fromDatabase));
                }
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.putAll((OrmLocaleValue) v);
                copy.set(p.getName(), text);
            } else {
                copy.set(p.getName(), v);
            }
        }
        copy.getDataEntityState().setFromDatabase(fromDatabase);
        return copy;
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
