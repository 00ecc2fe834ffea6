package app.keys;

public class MobileKeysException2 extends Exception {

	public MobileKeysException2(String message) {
		super(message);
	}

	public MobileKeysException2(String message, Throwable cause) {
		super(message, cause);
	}
}
