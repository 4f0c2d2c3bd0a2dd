/*
 * Intersects a ray with a rectangle given by an origin and the far ends of its two edges, and
 * reports the hit in normalized edge coordinates.
 */
package in.bravebex.common.framework;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;

public final class GeometryHelpers {
	private GeometryHelpers() {
	}


    /**
     * out becomes (u, v, 0) with u and v in 0..1, or stays (0, 0, -1) on a miss. The hit is
     * projected on each edge and divided by its squared length, exact for perpendicular edges.
     * Example: origin (0,0,0), edges to (2,0,0) and (0,1,0), hit (1,0.5,0) give u = 2/4 = 0.5 and
     * v = 0.5/1 = 0.5.
     */
    public static void intersectRayRect(Vector3d out, Ray ray, Vector3d rectOrigin, Vector3d rectPointX, Vector3d rectPointY) {
        out.set(0, 0, -1);

        Vector3d rectEdgeX = new Vector3d();
        Vector3d.sub(rectPointX, rectOrigin, rectEdgeX);
        Vector3d rectEdgeY = new Vector3d();
        Vector3d.sub(rectPointY, rectOrigin, rectEdgeY);

        Vector3d rectNormal = new Vector3d();
        Vector3d.cross(rectEdgeX, rectEdgeY, rectNormal);

        Vector3d rayEnd = ray.getEnd();
        Vector3d rayDirection = ray.getDirection();
        double rayD = Vector3d.dot(rectNormal, rayDirection);

        // ray is parallel to the rectangle plane
        if (Math.abs(rayD) < 1e-25f) {
            return;
        }

        Vector3d shortestRay = new Vector3d();
        Vector3d.sub(rayEnd, rectOrigin, shortestRay);
        double rectD = -Vector3d.dot(rectNormal, shortestRay);
        double rectN = rectD / rayD;

        rayDirection.scale(rectN);

        Vector3d shortestRayRectOrigin = new Vector3d(rayEnd.x + rayDirection.x, rayEnd.y + rayDirection.y, rayEnd.z + rayDirection.z);
        Vector3d shortestRayOrigin = new Vector3d();
        Vector3d.sub(shortestRayRectOrigin, rectOrigin, shortestRayOrigin);

        double shortestRayOriginU = Vector3d.dot(shortestRayOrigin, rectEdgeX);
        double shortestRayOriginV = Vector3d.dot(shortestRayOrigin, rectEdgeY);

        double p1Dot = Vector3d.dot(rectEdgeX, rectEdgeX);
        double p2Dot = Vector3d.dot(rectEdgeY, rectEdgeY);

        // Only hits reached by moving from getEnd() against getDirection() count.
        if (rectN < 0.0f
                && p1Dot > 0.0f && p2Dot > 0.0f
                && shortestRayOriginU >= 0.0f && shortestRayOriginU <= p1Dot
                && shortestRayOriginV >= 0.0f && shortestRayOriginV <= p2Dot) {
            out.set(shortestRayOriginU / p1Dot, shortestRayOriginV / p2Dot, 0);
        }
    }
}
