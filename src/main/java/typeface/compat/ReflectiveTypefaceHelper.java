package typeface.compat;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection bridge to Typeface's private createFromFamiliesWithDefault, which takes an array of
 * families rather than a single one.
 */
public final class ReflectiveTypefaceHelper extends ReflectiveTypefaceBase
{
    @Override
    public final Method getCreateMethod(Class familyClass) throws NoSuchMethodException{
        Class intType = Integer.TYPE;
        Class[] paramType = new Class[4];
        // The first parameter type is the array class of familyClass, obtained by creating a
        // one-element array of it.
        paramType[0] = Array.newInstance(familyClass, 1).getClass();
        paramType[1] = String.class;
        paramType[2] = intType;
        paramType[3] = intType;
        Method createFromFamiliesWithDefault = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", paramType);
        createFromFamiliesWithDefault.setAccessible(true);
        return createFromFamiliesWithDefault;
    }

    @Override
    public final Typeface createFromArray(Object array)
    {
        try
        {
            // A single family is passed by wrapping it in a one-element array; checked reflection
            // failures are rethrown unchecked.
            Object invokeArg = Array.newInstance(fontFamilyClass, 1);
            Array.set(invokeArg, 0, array);
            return (Typeface)createFromFamiliesWithDefaultMethod.invoke(null, invokeArg, "sans-serif", Integer.valueOf(-1), Integer.valueOf(-1));
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }
}
