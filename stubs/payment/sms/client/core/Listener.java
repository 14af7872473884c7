package payment.sms.client.core;

/**
 * Stand-in for the SMS billing library, which no registry serves: the callback of a send.
 */
public interface Listener {

	void onSendResult(String address, String message, String detail, boolean success);
}
