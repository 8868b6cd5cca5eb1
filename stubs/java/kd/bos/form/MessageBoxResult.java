/* Stand-in for the host platform (kd.bos): the button a user answered a message box with; OK answers as Yes. */
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2), Yes(6);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
