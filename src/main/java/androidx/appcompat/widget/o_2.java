package androidx.appcompat.widget;

/**
 * The app's merged helper class: the role given to the constructor picks what an instance does.
 */
public final class o_2 {
    public final int role;

    public o_2(int role) {
        this.role = role;
    }

    // Role 26: the virus signature download after enrollment (AgentTask mode 7); f holds its context.
    public static Object f;
}
