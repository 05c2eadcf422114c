/*
 * Holds the attachment entity name, two attachment category ids, a category number and five
 * bundled icon paths, and maps file-type codes to those icons. isLocalIcon recognizes exactly the
 * five paths that getAttachIconUrl can return, so either of its non-null results passes that test.
 */
package kd.imc.rim.common.constant;

public class AttachConstant {

	// 存储单据各附件的实体
	public static final String ATTACH_TABLE_NAME = "rim_attach";
	// 其他附件
	public static final Long ATTACH_OTHER_CATEGORY_ID = 1503640633833994240L;
	// 清单文件
	public final static Long ATTACH_LIST_CATEGORY_ID = 1503642129396971520L;
	// 清单文件附件分类表号
	public final static String ATTACH_LIST_CATEGORY_NUMBER = "F014";
	// pdf文件图标路径
	public final static String ATTACH_PDF_ICON = "/icons/pc/label/fpy_pdf.png";
	// word文件图标路径
	public final static String ATTACH_WORD_ICON = "/icons/pc/label/fpy_word_doc.png";
	// excel文件图标路径
	public final static String ATTACH_EXCEL_ICON = "/icons/pc/label/fpy_excel_xls.png";
	// ppt文件图标路径
	public final static String ATTACH_PPT_ICON = "/icons/pc/label/fpy_ppt.png";
	// txt文件图标路径
	public final static String ATTACH_TXT_ICON = "/icons/pc/label/fpy_txt.png";

	/**
	 * Each branch compares a string literal with equalsIgnoreCase, so a null fileType matches
	 * nothing and falls through to null; for example "6" yields the excel icon path and "3" yields
	 * null.
	 */
	public static String getAttachIconUrl(String fileType) {
		// 7 ppt 5word 6excel 8txt 1 pdf

		if ("7".equalsIgnoreCase(fileType)) {
			return AttachConstant.ATTACH_PPT_ICON;
		} else if ("5".equalsIgnoreCase(fileType)) {
			return AttachConstant.ATTACH_WORD_ICON;
		} else if ("6".equalsIgnoreCase(fileType)) {
			return AttachConstant.ATTACH_EXCEL_ICON;
		} else if ("8".equalsIgnoreCase(fileType)) {
			return AttachConstant.ATTACH_TXT_ICON;
		} else if ("1".equalsIgnoreCase(fileType)) {
			return AttachConstant.ATTACH_PDF_ICON;
		} // 其他类型没有对应图标
		return null;
	}


	/**
	 * 是否本地文档的图标
	 */
	public static boolean isLocalIcon(String path) {
		// Uses equals on the constants, so a null path or any path outside the five icons returns
		// false.
		if (AttachConstant.ATTACH_PDF_ICON.equals(path) ||
				AttachConstant.ATTACH_WORD_ICON.equals(path) ||
				AttachConstant.ATTACH_EXCEL_ICON.equals(path) ||
				AttachConstant.ATTACH_PPT_ICON.equals(path) ||
				AttachConstant.ATTACH_TXT_ICON.equals(path))
			return true;
		return false;
	}

}
