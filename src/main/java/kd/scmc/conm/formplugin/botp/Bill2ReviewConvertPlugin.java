/*
 * Conversion plugin whose afterConvert only defers to the base class, leaving converted bills as
 * the standard conversion builds them.
 */
package kd.scmc.conm.formplugin.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

@Deprecated
public class Bill2ReviewConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs args) {
        super.afterConvert(args);
    }
}
