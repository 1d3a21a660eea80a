// Stand-in of the master-data app's upgrade parameter keys (done-flags of one-time upgrades).
package kd.mpscmm.msbd.common.consts;

public class MsbdDbParamConst {
    public static final String UPGRADE_CONM_PAYDIMENSION_CONDI = "upgrade_conm_paydimension_condi";
    public static final String UPGRADE_CONM_RECDIMENSION_CONDI = "upgrade_conm_recdimension_condi";
    public static final String UPGRADE_SALCONM_PROJECT = "upgrade_salconm_project";
    public static final String UPGRADE_SALCONM_PROJECT_BILLTYPE = "upgrade_salconm_project_billtype";
}
