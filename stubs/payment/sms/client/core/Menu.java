package payment.sms.client.core;

/**
 * Stand-in for the SMS billing library, which no registry serves. No message is sent: every send
 * answers unpaid at once.
 */
public class Menu {

	Listener listener;
	String title;

	public Menu(Listener listener) {
		this.listener = listener;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void send(String number, String content, String detail) {
		listener.onSendResult(number, content, detail, false);
	}
}
