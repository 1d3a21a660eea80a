// Part of the host stand-in: the list runtime. open() builds a bill's list view, creates the
// list plug-ins of its metadata ("listPlugins") and calls them in the host's order:
// preOpenForm, registerListener, initialize, beforeCreateListDataProvider.
package kd.bos.standin;

import java.util.EventObject;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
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
        parameter.setPageId("list" + Store.newId());
        for (String name : view.getMeta().listPlugins()) {
            AbstractFormPlugin plugin = Host.newPlugin(name);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.getPlugins().forEach(p -> p.preOpenForm(pre));
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(p -> p.registerListener(e));
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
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
