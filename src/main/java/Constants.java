/**
 * Its instances give ResourceReader a class for locating bundled resources.
 */
public final class Constants
{
    static 
    {
        byte Tb[] = {5, 25, 15, 15, 40, 30, 50};
    }
}
