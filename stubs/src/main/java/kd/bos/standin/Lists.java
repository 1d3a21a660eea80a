// Part of the host stand-in: the list runtime. open() builds a bill's list view, creates the
// list plug-ins of its metadata ("listPlugins") and calls them in the host's order:
// preOpenForm, registerListener, initialize, beforeCreateListDataProvider.
package kd.bos.standin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;

public final class Lists {
    private Lists() {
    }

    /** Opens the list of the parameter's bill form (set its lookUp and custom params first). */
    public static ListView open(ListShowParameter parameter) {
        ListView view = new ListView(parameter);
        Host.start(view, parameter, view.getMeta().listPlugins());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(view.getEntityTypeId());
        view.setListDataProvider(provider);
        return view;
    }
}
