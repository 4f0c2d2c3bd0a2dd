/*
 * Stores a line segment as a start and an end point and works out its unit direction on request.
 * set overwrites both points in place, so one instance can be reused for each new ray.
 */
package in.bravebex.common.components;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

public class Ray
{
    private final Vector3d start = new Vector3d();
    private final Vector3d end = new Vector3d();

    public Ray()
    {
    }

    public Ray(double fx, double fy, double fz, double tx, double ty, double tz)
    {
        start.set(fx, fy, fz);
        end.set(tx, ty, tz);
    }

    /**
     * Returns the stored vector itself, not a copy, so changing it moves the ray's end.
     */
    public Vector3d getEnd()
    {
        return end;
    }

    public void set(double fx, double fy, double fz, double tx, double ty, double tz)
    {
        start.set(fx, fy, fz);
        end.set(tx, ty, tz);
    }

    public Vector3d getDirection()
    {
        Vector3d direction = new Vector3d();
        Vector3d.sub(end, start, direction);
        direction.normalize();
        return direction;
    }
}
