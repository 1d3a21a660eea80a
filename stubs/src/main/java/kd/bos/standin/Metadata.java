// Part of the host stand-in: reads the metadata of forms and base-data entities from the
// classpath (metadata/<name>.json) and builds their entity types, controls and plug-in lists.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static final Map<String, Metadata> CACHE = new HashMap<>();

    private final String name;
    private final BillEntityType type;
    private final JSONObject json;

    private Metadata(String name, JSONObject json) {
        this.name = name;
        this.json = json;
        this.type = new BillEntityType(name);
        type.setDisplayName(json.getString("caption") == null ? name : json.getString("caption"));
        type.setAppId(json.getString("app"));
        build(type, json.getJSONObject("fields"), false);
    }

    public static synchronized boolean exists(String name) {
        return CACHE.containsKey(name) || Metadata.class.getClassLoader().getResource("metadata/" + name + ".json") != null;
    }

    public static synchronized Metadata of(String name) {
        Metadata meta = CACHE.get(name);
        if (meta == null) {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for " + name);
                }
                meta = new Metadata(name, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(name, meta);
        }
        return meta;
    }

    public static MainEntityType type(String name) {
        return of(name).type;
    }

    private static void build(DynamicObjectType type, JSONObject fields, boolean row) {
        type.addProperty(new DynamicProperty("id", "long", null, null));
        if (row) {
            type.addProperty(new DynamicProperty("seq", "int", null, null));
        }
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            if (spec instanceof JSONObject) {
                EntityType entry = new EntityType(key);
                entry.setParent(type);
                build(entry, ((JSONObject) spec).getJSONObject("fields"), true);
                type.addProperty(new DynamicProperty(key, "entry", null, entry));
                continue;
            }
            String kind = spec.toString();
            if ("user".equals(kind)) {
                kind = "ref:bos_user";
            }
            if (kind.startsWith("ref:")) {
                type.addProperty(new DynamicProperty(key, "ref", kind.substring(4), null));
            } else if (kind.startsWith("mref:")) {
                EntityType item = new EntityType(key);
                item.addProperty(new DynamicProperty("id", "long", null, null));
                item.addProperty(new DynamicProperty("fbasedataid", "ref", kind.substring(5), null));
                type.addProperty(new DynamicProperty(key, "mref", kind.substring(5), item));
            } else {
                type.addProperty(new DynamicProperty(key, kind, null, null));
            }
        }
    }

    public String getName() {
        return name;
    }

    public BillEntityType getType() {
        return type;
    }

    /** Control kinds by key: each field's edit, each entry's grid, and the listed controls. */
    public Map<String, String> controls() {
        Map<String, String> controls = new HashMap<>();
        collect(type, controls);
        JSONObject listed = json.getJSONObject("controls");
        if (listed != null) {
            listed.forEach((k, v) -> controls.put(k, v.toString()));
        }
        return controls;
    }

    private static void collect(DynamicObjectType type, Map<String, String> controls) {
        for (DynamicProperty p : type.getProperties()) {
            controls.put(p.getName(), "entry".equals(p.getKind()) ? "entrygrid" : p.getKind());
            if (p.getItemType() != null && "entry".equals(p.getKind())) {
                collect(p.getItemType(), controls);
            }
        }
    }

    /**
     * A new object of this form, with the metadata's default values ("defaults") and, for a bill
     * with a bill type, its form's default bos_billtype row in the store.
     */
    public DynamicObject newData() {
        DynamicObject data = new DynamicObject(type);
        JSONObject defaults = json.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach(data::set);
        }
        if (type.getProperty("billtype") != null) {
            Store.rows("bos_billtype").stream()
                    .filter(t -> name.equals(t.getString("billformid")) && t.getBoolean("isdefault"))
                    .findFirst().ifPresent(t -> data.set("billtype", t.getPkValue()));
        }
        return data;
    }

    public List<String> plugins() {
        return list("plugins");
    }

    public List<String> listPlugins() {
        return list("listPlugins");
    }

    private List<String> list(String key) {
        List<String> names = new ArrayList<>();
        if (json.getJSONArray(key) != null) {
            json.getJSONArray(key).forEach(n -> names.add(n.toString()));
        }
        return names;
    }
}
