/*
 * Supplies the fixed file suffix, dot included, for contract text documents.
 */
package kd.scmc.conm.business.helper;

/**
 * 合同模板帮助类
 */
public class TemplateHelper {

    /**
     * 合同文本（Word 文档）的文件后缀，含点号
     */
    public static String getDocFileSuffix() {
        return ".docx";
    }
}
