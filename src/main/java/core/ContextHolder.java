package core;

/**
 * An object that acts for a Context, which it hands out.
 */
public interface ContextHolder {
    Object getContext();
}
