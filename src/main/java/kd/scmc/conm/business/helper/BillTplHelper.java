/*
 * Spells amounts out in words for contract templates. amountConvertUppercase rounds to cents,
 * rejects amounts of one trillion or more, splits the value into whole units and cents, and hands
 * them to chinese for CNY or english for other currencies. batchAmountConvertUppercase applies it
 * to each map and turns failures into unsuccessful results.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.i18n.mservice.utils.AmountConvertResult;
import kd.bos.util.StringUtils;

/**
 * 合同单据模板帮助类：金额大写
 */
public class BillTplHelper {

    private static final String[] CN_DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] CN_UNITS = {"", "拾", "佰", "仟"};
    private static final String[] CN_GROUPS = {"", "万", "亿"};
    private static final String[] EN_ONES = {"ZERO", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT",
            "NINE", "TEN", "ELEVEN", "TWELVE", "THIRTEEN", "FOURTEEN", "FIFTEEN", "SIXTEEN", "SEVENTEEN", "EIGHTEEN",
            "NINETEEN"};
    private static final String[] EN_TENS = {"", "", "TWENTY", "THIRTY", "FORTY", "FIFTY", "SIXTY", "SEVENTY", "EIGHTY",
            "NINETY"};
    private static final String[] EN_GROUPS = {"", " THOUSAND", " MILLION", " BILLION"};
    /** 支持的金额上限（不含）：一万亿 */
    private static final long LIMIT = 1_000_000_000_000L;

    /**
     * 金额转大写：人民币为中文大写金额，其他币别为英文大写；金额或币别为空时返回空串。
     */
    public static String amountConvertUppercase(BigDecimal amount, String currencyNumber) {
        if (amount == null || StringUtils.isEmpty(currencyNumber)) {
            return "";
        }
        // The sign is dropped and the value is rounded to whole cents, so -1234.567 becomes
        // 123457.
        BigDecimal cents = amount.abs().setScale(2, RoundingMode.HALF_UP).movePointRight(2);
        if (cents.compareTo(BigDecimal.valueOf(LIMIT).movePointRight(2)) >= 0) {
            throw new KDBizException(ResManager.loadKDString("金额超出大写转换范围。", "BillTplHelper_0",
                    "scmc-conm-formplugin"));
        }
        long yuan = cents.longValue() / 100;
        int fen = (int) (cents.longValue() % 100);
        // An amount that rounds to zero gets no minus sign.
        boolean negative = amount.signum() < 0 && cents.signum() > 0;
        if ("CNY".equalsIgnoreCase(currencyNumber)) {
            return (negative ? "负" : "") + chinese(yuan, fen / 10, fen % 10);
        }
        // For example, 1234.50 in USD reads USD ONE THOUSAND TWO HUNDRED AND THIRTY-FOUR AND CENTS
        // FIFTY ONLY.
        String text = english(yuan) + (fen > 0 ? " AND CENTS " + english(fen) : "") + " ONLY";
        return currencyNumber.toUpperCase() + " " + (negative ? "MINUS " : "") + text;
    }

    /**
     * 批量金额转大写：每个 map 含 amount 与 currency（币别编码），按序各得一个结果，失败的标记为不成功。
     */
    public static List<AmountConvertResult> batchAmountConvertUppercase(List<Map<String, Object>> amountList) {
        List<AmountConvertResult> results = new ArrayList<>(amountList.size());
        for (Map<String, Object> map : amountList) {
            BigDecimal amount = (BigDecimal) map.get("amount");
            String currency = (String) map.get("currency");
            if (amount == null || StringUtils.isEmpty(currency)) {
                results.add(new AmountConvertResult(false, null));
                continue;
            }
            try {
                results.add(new AmountConvertResult(true, amountConvertUppercase(amount, currency)));
            } catch (KDBizException e) {
                results.add(new AmountConvertResult(false, e.getMessage()));
            }
        }
        return results;
    }

    /**
     * Reads the four-digit groups from 亿 down to the units, each non-zero digit followed by its
     * place unit. Once something has been written, zero marks that a 零 is due before the next
     * non-zero digit, so 1005 gives 壹仟零伍元整 and 100000001 gives 壹亿零壹元整.
     */
    private static String chinese(long yuan, int jiao, int fen) {
        StringBuilder text = new StringBuilder();
        boolean zero = false;
        for (int g = CN_GROUPS.length - 1; g >= 0; g--) {
            int part = (int) (yuan / (long) Math.pow(10000, g) % 10000);
            if (part == 0) {
                zero = text.length() > 0;
                continue;
            }
            for (int d = 3; d >= 0; d--) {
                int n = part / (int) Math.pow(10, d) % 10;
                if (n == 0) {
                    zero = zero || text.length() > 0;
                } else {
                    text.append(zero ? "零" : "").append(CN_DIGITS[n]).append(CN_UNITS[d]);
                    zero = false;
                }
            }
            text.append(CN_GROUPS[g]);
        }
        if (yuan > 0) {
            text.append("元");
        }
        if (jiao > 0) {
            text.append(CN_DIGITS[jiao]).append("角");
        } else if (yuan > 0 && fen > 0) {
            text.append("零");
        }
        if (fen > 0) {
            return text.append(CN_DIGITS[fen]).append("分").toString();
        }
        // A zero amount reads 零元整, and 整 is added only when there are no 分, so 0.50 gives 伍角整.
        return (text.length() == 0 ? "零元" : text) + "整";
    }

    /**
     * Numbers below 1000 are built directly, with AND after HUNDRED; larger numbers are split into
     * thousand groups, so 1234 gives ONE THOUSAND TWO HUNDRED AND THIRTY-FOUR.
     */
    private static String english(long n) {
        if (n < 20) {
            return EN_ONES[(int) n];
        }
        if (n < 100) {
            return EN_TENS[(int) n / 10] + (n % 10 > 0 ? "-" + EN_ONES[(int) n % 10] : "");
        }
        if (n < 1000) {
            return EN_ONES[(int) n / 100] + " HUNDRED" + (n % 100 > 0 ? " AND " + english(n % 100) : "");
        }
        StringBuilder text = new StringBuilder();
        for (int g = EN_GROUPS.length - 1; g >= 0; g--) {
            long part = n / (long) Math.pow(1000, g) % 1000;
            if (part > 0) {
                text.append(text.length() > 0 ? " " : "").append(english(part)).append(EN_GROUPS[g]);
            }
        }
        return text.toString();
    }
}
