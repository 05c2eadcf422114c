/*
 * Field-only annotation kept at runtime so its keys can be read by reflection; ConvertFieldUtil
 * reads CheckConvert, not this one.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 识别结果中可对应此字段的键名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RecognitionConvert {

    String[] keys();
}
