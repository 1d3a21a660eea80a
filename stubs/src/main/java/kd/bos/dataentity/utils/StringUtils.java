// Stand-in of the host platform's data-entity string utilities.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
}
