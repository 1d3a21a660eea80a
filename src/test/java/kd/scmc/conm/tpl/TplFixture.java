/*
 * Seeds the shared rows for the template tests and reads back what a FormView did. seed() empties
 * the Store and reloads it from /tpl/seed.json, so every test starts from the same ids. The
 * readers pull a field's referenced pk, the newest message or an attachment's presence. The two
 * drivers act as the user would: a click on an F7 control, or a list whose close answers the
 * plug-in's "template" callback.
 */
package kd.scmc.conm.tpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The seed of the template tests and small readers of what a view did. */
final class TplFixture {
    private TplFixture() {
    }

    static void seed() {
        // Clearing first matters: rows saved or deleted by an earlier test would otherwise stay
        // alongside the seed.
        Store.clear();
        try (InputStream in = TplFixture.class.getResourceAsStream("/tpl/seed.json")) {
            Store.loadSeed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives null for an empty field, otherwise the referenced object's pk, so tests compare plain
     * ids such as 74L.
     */
    static Object pk(FormView view, String field) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(field);
        return value == null ? null : value.getPkValue();
    }

    static String lastMessage(FormView view) {
        List<String> msgs = view.getMessages();
        // Takes the last element as the newest message; null when nothing was shown.
        return msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
    }

    /** The user opens the field's F7; the last message shown. */
    static String f7(FormView view, String key) {
        ((BasedataEdit) view.getControl(key)).click();
        return lastMessage(view);
    }

    /** The user picks a version row in the version list that the plug-in listens to as "template". */
    static void pickVersion(FormView view, Object plugin, long versionId) {
        ListShowParameter list = new ListShowParameter();
        list.setCloseCallBack(new CloseCallBack(plugin, "template"));
        // Shows the list and closes it at once with one selected row, so the plug-in's close
        // callback receives versionId as the user's pick.
        view.showForm(list);
        view.closeShownForm(new ListSelectedRowCollection(versionId));
    }

    static boolean attachment(long id) {
        // True while a bos_attachment row with this id is still in the Store.
        return Store.get("bos_attachment", id) != null;
    }
}
