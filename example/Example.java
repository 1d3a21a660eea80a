/*
 * Runs the purchase contract form once on the seed data. It loads example/seed.json, sets the
 * current user to 5, opens conm_purcontract, and sets org 1 and supplier 100 through the model. It
 * then prints ten head fields and every notification the view collected; referenced records print
 * as their number and name, plain values as they are.
 */
import java.nio.file.Path;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** The README's example: the host's part for a purchase contract, once, on example/seed.json. */
public class Example {
    public static void main(String[] args) throws Exception {
        Store.loadSeedFile(Path.of("example/seed.json"));
        RequestContext.get().setCurrUserId(5L);
        FormView view = Host.open("conm_purcontract");
        IDataModel model = view.getModel();
        model.setValue("org", 1L);
        model.setValue("supplier", 100L);
        for (String field : new String[]{"supplier", "providersupplier", "invoicesupplier", "receivesupplier", "party2nd",
                "contactperson2nd", "phone2nd", "settletype", "settlecurrency", "paycondition"}) {
            Object value = model.getValue(field);
            System.out.println(field + ": " + (value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                    + " " + ((DynamicObject) value).getString("name") : value));
        }
        view.getMessages().forEach(m -> System.out.println("notification: " + m));
    }
}
