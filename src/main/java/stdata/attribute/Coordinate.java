package stdata.attribute;

import java.io.Serializable;

import utilities.CompassPoints;

/**
 * A 2D or 3D point, optionally carrying a compass direction. is3D decides whether z takes part in
 * distance, length, dot product and equality.
 */
public class Coordinate implements Serializable
{
    private static final long serialVersionUID = 5889924754605403401L;
    // Attributes
    double x, y, z;
    CompassPoints direction;
    boolean is3D;
    /**
     * Cached by every constructor. The fields have package access, so changing x, y or z
     * afterwards leaves getLength stale.
     */
    double length;

    /**
     * Constructor for a Coordinate
     * @param x Location
     * @param y Location
     */
    public Coordinate(int x, int y)
    {
        // The 2D constructors leave z at 0.
        this.x = x;
        this.y = y;
        this.direction = null;
        this.is3D = false;

        this.length = calculateLength();
    }

    /**
     * Constructor for a Coordinate
     * @param x Location
     * @param y Location
     * @param z Location
     */
    public Coordinate(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.direction = null;
        this.is3D = true;

        this.length = calculateLength();
    }

    /**
     * Constructor for a Coordinate
     * @param x Location
     * @param y Location
     */
    public Coordinate(double x, double y)
    {
        this.x = x;
        this.y = y;
        this.direction = null;
        this.is3D = false;

        this.length = calculateLength();
    }

    /**
     * Constructor for a Coordinate
     * @param x Location
     * @param y Location
     * @param z Location
     */
    public Coordinate(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.direction = null;
        this.is3D = true;

        this.length = calculateLength();
    }

    /**
     * Constructor for a Coordinate
     * @param x Location
     * @param y Location
     * @param direction Direction
     */
    public Coordinate(double x, double y, CompassPoints direction)
    {
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.is3D = false;

        this.length = calculateLength();
    }

    /**
     * Constructor for a Coordinate
     * @param x Location
     * @param y Location
     * @param direction Direction
     */

    public Coordinate(int x, int y, CompassPoints direction)
    {
        this.x = x;
        this.y = y;
        this.is3D = false;
        this.direction = direction;
        this.length = calculateLength();
    }

    /**
     * Gets the distance from current coordinate to other coordinates
     * @param other Coordinate
     * @return distance
     */
    public double getDistance(Coordinate other)
    {
        double sum;
        // Only this coordinate's is3D is checked. A 2D receiver ignores other.z, while a 3D
        // receiver uses a 2D argument's z of 0. Example: (3,4) to (0,0) gives 5.
        if(is3D)
            sum = (x - other.x) * (x - other.x) + (y-other.y) * (y-other.y) + (z-other.z) * (z-other.z);
        else
            sum = (x - other.x) * (x - other.x) + (y-other.y) * (y-other.y);

        return Math.sqrt(sum);
    }

    /**
     * Calculates length from origin to current coordinate
     * @return length
     */
    public double calculateLength()
    {
        double sum;
        if(is3D)
            sum = (x * x) + (y * y) + (z * z);
        else
            sum = (x * x) + (y * y);

        return Math.sqrt(sum);
    }

    /**
     * Gets the length from the origin to current coordinate
     * @return length
     */
    public double getLength()
    {
        return length;
    }

    /**
     * Gets the angle between two coordinates
     * @param other Coordinate
     * @return angle
     */
    public double getAngleBetween(Coordinate other)
    {
        double aDotB = this.getDotProduct(other);
        // Uses the lengths cached at construction, not recomputed ones.
        double lengths = this.getLength() * other.getLength();
        // A zero-length vector has no defined angle, so 0 is returned instead of dividing by zero.
        if(lengths == 0)
            return 0;

        double theta = Math.acos(aDotB / lengths);

        // Rounding can push the ratio just outside [-1, 1], where acos returns NaN. That case is
        // reported as 0. Other results are radians in [0, π].
        if(Double.isNaN(theta))
            return 0;
        else
            return theta;
    }

    /**
     * Gets the dot product between two coordinates
     * @param other Coordinate
     * @return dot product
     */

    public double getDotProduct(Coordinate other)
    {
        double product;
        if(is3D)
            product = (x * other.x) + (y * other.y) + (z * other.z);
        else
            product = (x * other.x) + (y * other.y);

        return product;
    }

    /**
     * Determines whether current coordinate equals other coordinate
     * @param obj Coordinate
     * @return flag
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof Coordinate))
            return false;
        Coordinate other = (Coordinate)obj;

        if(is3D != other.is3D)
            return false;

        // When both have a direction, only x, y and direction are compared and z is ignored. If
        // only one has a direction, the direction plays no part.
        if(direction != null && other.direction != null)
        {
            if(other.x == x && other.y == y && other.direction == direction)
                return true;
            else
                return false;
        }
        if(is3D)
        {
            if(other.x == x && other.y == y && z == other.z)
                return true;
            else
                return false;
        }
        else
        {
            if(other.x == x && other.y == y)
                return true;
            else
                return false;
        }
    }

    /**
     * Hashes only x and y, which equals always compares (z is skipped when both carry a
     * direction). Adding 0.0 turns -0.0 into 0.0, which == treats as equal.
     * @return hash code
     */
    public int hashCode()
    {
        return 31 * Double.hashCode(x + 0.0) + Double.hashCode(y + 0.0);
    }

    /**
     * Converts coordinate's attributes into string
     * @return the string
     */
    public String toString()
    {
        // z is not included, even for 3D coordinates.
        String str = "x: " + x + " y: " + y;
        if(direction != null)
            str += " direction: " + direction;
        return str;
    }
}
