package com.obteria.macyandlarry.business.event;

/**
 * EventBus event: the customer-service page is being opened.
 */
public class OpenCustomerPageEvent {
}
