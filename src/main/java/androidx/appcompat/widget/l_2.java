package androidx.appcompat.widget;

/**
 * The app's merged helper class: the role given to the constructor picks what an instance does.
 */
public final class l_2 {
    public final int role;
    public final Object d;

    public l_2(Object target, int role) {
        this.d = target;
        this.role = role;
    }

    public l_2(int role, boolean unused) {
        this.d = null;
        this.role = role;
    }
}
