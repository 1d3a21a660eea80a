/*
 * A scheduled task that backfills the uppercase text of three contract amounts for one contract
 * bill type, chosen by the "billKey" parameter. execute picks an update statement and stores it in
 * the sql field. It then streams the matching contracts and fills three parallel lists of amount
 * and currency maps, plus a map from batch position to contract id. Every batchSize rows,
 * batchExecute converts the three lists, writes the results with one batch update and clears the
 * shared lists. The task relies on that clearing so the next batch starts again at position 0.
 */
package kd.scmc.conm.formplugin.contract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.i18n.mservice.utils.AmountConvertResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.BillTplHelper;

/**
 * 金额转换大写 task
 */
public class AmountConvertUpperUpgradeTask extends AbstractTask {

    /**
     * Set by execute before any batch runs and read by batchExecute; it stays empty for an
     * unsupported bill key.
     */
    private String sql = "";

    private DBRoute dbRoute = new DBRoute("scm");

    /**
     * Default rows per batch, replaced by the "batchSize" parameter. It must be positive, because
     * execute takes count modulo this value.
     */
    private int batchSize = 500;
    @Override
    public void execute(RequestContext requestContext,
        Map<String, Object> map) throws KDException {
        String billKey = (String) map.get("billKey");

        // An unknown bill key yields "", so the task ends without querying anything.
        sql = convertBillTableSql(billKey);

        if (StringUtils.isEmpty(sql)) {
            return;
        }

        String batchSizeStr = (String) map.get("batchSize");
        if (StringUtils.isNotEmpty(batchSizeStr)) {
            // Non-numeric text makes Integer.parseInt throw NumberFormatException.
            batchSize = Integer.parseInt(batchSizeStr);
        }

        // Only rows whose all-amount uppercase field is empty or a single space, with cancelstatus
        // "A", are selected. All three uppercase fields are still rewritten for each of them.
        QFilter qFilter = new QFilter("uppertotalallamount", QCP.in,new String[]{" ",""}).and(new QFilter("cancelstatus",QCP.equals,"A"));

        String createtime = (String) map.get("createtime");

        if (StringUtils.isNotEmpty(createtime)){
            try{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date dateTime = sdf.parse(createtime);
                // The optional yyyy-MM-dd start date is inclusive, so contracts created on or
                // after that day are kept.
                qFilter = qFilter.and("createtime",QCP.large_equals,dateTime);
            }catch (ParseException e){
                // An unparseable date stops the task before any query runs.
                throw new KDException(e.getMessage());
            }
        }

        try ( DataSet ids = QueryServiceHelper.queryDataSet(this.getClass().getName(), billKey,
            "id, totaltaxamount, totalamount, totalallamount, settlecurrency.number",qFilter.toArray(), null)) {
            int count = 0;
            List<Map<String, Object>> taxAmountList = new ArrayList<>(500);
            List<Map<String, Object>> amountList = new ArrayList<>(500);
            List<Map<String, Object>> totalAmountList = new ArrayList<>(500);
            // Keys are positions inside the current batch, matching the indexes of the three lists
            // and of their conversion results.
            Map<Integer, Long> idMap = new HashMap<>(500);

            for (Row row : ids) {
                ++count;

                Map<String, Object> taxAmountMap = new HashMap<>(2);
                Map<String, Object> amountMap = new HashMap<>(2);
                Map<String, Object> allAmountMap = new HashMap<>(2);
                // count was already incremented, so the first row of a batch gets key 0.
                idMap.put(count - 1, row.getLong("id"));
                taxAmountMap.put("amount", row.getBigDecimal("totaltaxamount"));
                taxAmountMap.put("currency", row.getString("settlecurrency.number"));
                taxAmountList.add(taxAmountMap);
                amountMap.put("amount", row.getBigDecimal("totalamount"));
                amountMap.put("currency", row.getString("settlecurrency.number"));
                amountList.add(amountMap);
                allAmountMap.put("amount", row.getBigDecimal("totalallamount"));
                allAmountMap.put("currency", row.getString("settlecurrency.number"));
                totalAmountList.add(allAmountMap);

                // With batchSize 500, the 500th row triggers a flush and count goes back to 0. The
                // 501st row then reuses key 0 in the now-cleared lists.
                if (count % batchSize == 0) {
                    batchExecute(batchSize, taxAmountList, amountList, totalAmountList, idMap);
                    count = 0;
                }
            }

            // Flushes the remainder. For example, 1,203 rows with batchSize 500 give two full
            // batches and a final one of 203.
            if (count != 0) {
                batchExecute(count, taxAmountList, amountList, totalAmountList, idMap);
            }
        }
    }

    private void batchExecute(int count, List<Map<String, Object>> taxAmountList, List<Map<String, Object>> amountList, List<Map<String, Object>> totalAmountList,
                              Map<Integer, Long> idMap) {
        List<Object[]> paramList = new ArrayList<>(count);

        // Results are read by index j, so each result list is paired with the input list in the
        // same order.
        List<AmountConvertResult> taxAmountResults = BillTplHelper.batchAmountConvertUppercase(taxAmountList);
        List<AmountConvertResult> amountResults = BillTplHelper.batchAmountConvertUppercase(amountList);
        List<AmountConvertResult> totalAmountResults = BillTplHelper.batchAmountConvertUppercase(totalAmountList);

        for (int j = 0; j < count; j++) {
            AmountConvertResult taxAmount = taxAmountResults.get(j);
            Object[] paramArray = new Object[4];
            // A failed conversion writes an empty string. A row whose all-amount conversion fails
            // is therefore still blank and is selected again by a later run.
            if (taxAmount.isSuccess()) {

                paramArray[0] = taxAmount.getResult();
            }
            else {
                paramArray[0] = "";
            }

            AmountConvertResult amount = amountResults.get(j);
            if (amount.isSuccess()) {
                paramArray[1] = amount.getResult();
            }
            else {
                paramArray[1] = "";
            }

            AmountConvertResult totalAmount = totalAmountResults.get(j);
            if (totalAmount.isSuccess()) {
                paramArray[2] = totalAmount.getResult();
            }
            else {
                paramArray[2] = "";
            }

            Long fid = idMap.get(j);
            // The array order matches the SQL placeholders: tax amount, amount, all amount, then
            // fid.
            paramArray[3] = fid;
            paramList.add(paramArray);
        }

        DB.executeBatch(dbRoute, sql, paramList);

        // execute reuses these same lists and map for the next batch. Without clearing, index j
        // would pair the previous batch's amounts with new ids.
        taxAmountList.clear();
        amountList.clear();
        totalAmountList.clear();
        taxAmountResults.clear();
        amountResults.clear();
        totalAmountResults.clear();
        paramList.clear();
        idMap.clear();
    }

    /**
     * Maps the four contract bill keys, ignoring case, to an update of the matching table. Any
     * other key gives "".
     */
    private String convertBillTableSql(String billKey) {
        if ("conm_purcontract".equalsIgnoreCase(billKey)){
            return "update t_conm_purcontract set fuppertotaltaxamount = ?, fuppertotalamount = ?, fuppertotalallamount = ? where fid = ?";
        }
        if ("conm_salcontract".equalsIgnoreCase(billKey)) {
            return  "update t_conm_salcontract set fuppertotaltaxamount = ?, fuppertotalamount = ?, fuppertotalallamount = ? where fid = ?";
        }
        if ("conm_xpurcontract".equalsIgnoreCase(billKey)) {
            return  "update t_conm_xpurcontract set fuppertotaltaxamount = ?, fuppertotalamount = ?, fuppertotalallamount = ? where fid = ?";
        }
        if ("conm_xsalcontract".equalsIgnoreCase(billKey)) {
            return  "update t_conm_xsalcontract set fuppertotaltaxamount = ?, fuppertotalamount = ?, fuppertotalallamount = ? where fid = ?";
        }
        return "";
    }
}
