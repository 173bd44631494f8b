/*
 * An empty class, with no fields, methods or behaviour of its own.
 */
package gg.ralvolin.billing.service.bean;

public class SKUBean {
}
