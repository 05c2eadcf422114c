/*
 * Must be kept at runtime because ConvertFieldUtil reads it by reflection, and it can only be
 * placed on fields.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查验结果中可对应此字段的键名（按顺序取第一个有值的键）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckConvert {

    String[] keys();
}
