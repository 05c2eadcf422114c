/*
 * Abstract invoice model whose subclasses must supply the continuous-number getter and setter.
 */
package kd.imc.rim.common.invoice.model;

/**
 * 发票模型的基类，各类型发票（如 TollInvoice）声明自己的字段
 */
public abstract class Invoice {

    public abstract String getContinuousNo();

    public abstract void setContinuousNo(String continuousNo);
}
