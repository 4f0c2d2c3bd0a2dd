package in.bravebex.common.framework;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;

public final class GeometryHelpers {
	private GeometryHelpers() {
	}


    public static void intersectRayRect(Vector3d out, Ray ray, Vector3d rectOrigin, Vector3d rectPoint, Vector3d rectPoint3) {
        out.set(0, 0, -1);

        Vector3d rectPoint2 = new Vector3d();
        Vector3d.sub(rectPoint, rectOrigin, rectPoint2);
        Vector3d rectPoint4 = new Vector3d();
        Vector3d.sub(rectPoint3, rectOrigin, rectPoint4);

        Vector3d rectPoint5 = new Vector3d();
        Vector3d.cross(rectPoint2, rectPoint4, rectPoint5);

        Vector3d rayEnd = ray.getEnd();
        Vector3d rayDirection = ray.getDirection();
        double rayD = Vector3d.dot(rectPoint5, rayDirection);

        // ray is parallel to the rectangle plane
        if (Math.abs(rayD) < 1e-25f) {
            return;
        }

        Vector3d shortestRay = new Vector3d();
        Vector3d.sub(rayEnd, rectOrigin, shortestRay);
        double rectD = -Vector3d.dot(rectPoint5, shortestRay);
        double rectN = rectD / rayD;

        rayDirection.scale(rectN);

        Vector3d shortestRayRectOrigin = new Vector3d(rayEnd.x + rayDirection.x, rayEnd.y + rayDirection.y, rayEnd.z + rayDirection.z);
        Vector3d shortestRayOrigin = new Vector3d();
        Vector3d.sub(shortestRayRectOrigin, rectOrigin, shortestRayOrigin);

        double shortestRayOriginU = Vector3d.dot(shortestRayOrigin, rectPoint2);
        double shortestRayOriginV = Vector3d.dot(shortestRayOrigin, rectPoint4);

        double p1Dot = Vector3d.dot(rectPoint2, rectPoint2);
        double p2Dot = Vector3d.dot(rectPoint4, rectPoint4);

        if (rectN < 0.0f
                && p1Dot > 0.0f && p2Dot > 0.0f
                && shortestRayOriginU >= 0.0f && shortestRayOriginU <= p1Dot
                && shortestRayOriginV >= 0.0f && shortestRayOriginV <= p2Dot) {
            out.set(shortestRayOriginU / p1Dot, shortestRayOriginV / p2Dot, 0);
        }
    }
}
