// Stand-in of the host platform's save plug-in of cross-bill conversion: called with the
// converted bills before they are saved.
package kd.bos.entity.ctbotp.plugin.save;

import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;

public interface ICtSavePlugIn {
    default void beforeSave(BeforeSaveEventArgs e) {
    }
}
