package model;

/**
 * An in-app purchase item handed to GameSDK.payment.
 */
public class PaymentItem {
}
