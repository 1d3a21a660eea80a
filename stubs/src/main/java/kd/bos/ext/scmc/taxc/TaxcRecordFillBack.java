// Stand-in of the tax extension's fill-back result: header values and entry-row values (by row id) to write back to the form.
package kd.bos.ext.scmc.taxc;

import java.util.HashMap;
import java.util.Map;

public class TaxcRecordFillBack {
    private final Map<String, Object> headValues = new HashMap<>();
    private final Map<Object, Map<String, Object>> entryValues = new HashMap<>();

    public Map<String, Object> getHeadValues() {
        return headValues;
    }

    public Map<Object, Map<String, Object>> getEntryValues() {
        return entryValues;
    }
}
