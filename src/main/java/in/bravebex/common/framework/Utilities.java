/*
 * Static helpers: float math for angle wrapping, range remapping and piecewise-linear curves,
 * where TutorialScene drives page alpha and position through remapValue. It also reads UTF-8 text
 * from assets or streams and parses URL query parameters. Two nested classes delegate TLS
 * certificate and hostname checks to the platform defaults.
 */
package in.bravebex.common.framework;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Utilities {
	
	/**
	 * Returns source minus whichever of anchor, anchor - 2PI and anchor + 2PI is nearest to source
	 */
	public static float nearestAngle(final float anchor, final float source) {
		// For anchor 0.1 and source 6.2, in2 is about 6.383 and is nearest, so the result is about
		// -0.183, the signed offset across the 2PI wrap.
		final float in1 = anchor - 2.0f * (float)Math.PI;
		final float in2 = anchor + 2.0f * (float)Math.PI;
		final float dst1 = Math.abs(source - anchor);
		final float dst2 = Math.abs(source - in1);
		final float dst3 = Math.abs(source - in2);
		
		return (dst3 < dst2) ? (source - ((dst3 < dst1) ? in2 : anchor)) : (source - ((dst2 < dst1) ? in1 : anchor));
	}

	/*
	 * convert value from [inMin..inMax] range to [outMin..outMax] range
	 */
	public static float remapValue(final float in, final float inMin, final float inMax, final float outMin, final float outMax) {
        // Degenerate ranges return outMin, which avoids dividing by zero. Inputs outside
        // [inMin..inMax] are extrapolated, not clamped, so remapValue(0.5, 0, 1, 0, -30) gives
        // -15.
        if ((outMax == outMin) || (inMin == inMax)) {
            return outMin;
        }

		return outMin + (outMax - outMin) * (in - inMin) / (inMax - inMin);
	}

    /*
     * interpolate value that depends on input value according to container curve
     */
    public static float interpolateCurve(float[] curveValues, float[] curveTimes, float in) {
        float output = 0;

        // Null or mismatched arrays give 0, and so do empty ones, because the loop never runs.
        if ((curveTimes == null) || (curveValues == null) || (curveValues.length != curveTimes.length)) return output;

        int length = curveValues.length;
        for(int i = 0; i < length; i++) {
            // Inputs at or before the first time return the first value, and the check on the last
            // index returns the last value while keeping curveTimes[i + 1] in bounds. With times
            // {0, 1} and values {0, 10}, an input of 2 gives 10 and an input of 0.25 gives 2.5.
            if (in <= curveTimes[i] || (i == length - 1)) {
                return curveValues[i];
            }
            if (in < curveTimes[i + 1]) {
                return Utilities.remapValue(in, curveTimes[i], curveTimes[i + 1], curveValues[i], curveValues[i + 1]);
            }
        }

        return output;
    }

	/**
	 * Returns null when the asset cannot be opened or read, and the stream is closed in every
	 * case.
	 */
	public static String readAssetText(AssetManager assetManager, String filePath) {
		InputStream is = null;
		String s = null;
		try {
			is = assetManager.open(filePath);
			s = readStreamAsString(is);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return s;
	}

	public static String readStreamAsString(InputStream stream) {
		String aRet = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] data = new byte[10000];
			int count;

			// Reads 10000-byte chunks until end of stream and decodes the whole buffer at once, so
			// UTF-8 characters split across chunks stay intact.
			while ((count = stream.read(data)) != -1) {
				baos.write(data, 0, count);
			}

			byte[] buff = baos.toByteArray();
			aRet = new String(buff, "UTF-8");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return aRet;
	}

	public static Map<String,String> parseQueryParams(String url) {
		int query = url.indexOf('?');
		// Everything up to the '?' is dropped only when it is not the first character, so "?a=1"
		// yields the key "?a".
		if (query > 0) {
			url = url.substring(query+1);
		}
		String[] rawParams = url.split("&");
		Map<String, String> params = new HashMap<String, String>();
		for(String rawParam : rawParams) {
			// The limit of 2 keeps later '=' inside the value, a bare key maps to null, a repeated
			// key keeps its last value, and nothing is URL-decoded.
			String[] param = rawParam.split("=", 2);
			String value = param.length == 2 ? param[1] : null;
			params.put(param[0], value);
		}

		return params;
	}

	static final class PlatformTrustManager implements X509TrustManager {

		/**
		 * Each check looks up the default factory's first X509TrustManager again, turning lookup
		 * failures into CertificateException.
		 */
		private static X509TrustManager platformTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No X509TrustManager available");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			platformTrustManager().checkClientTrusted(certificates, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			platformTrustManager().checkServerTrusted(certificates, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				// Reports no accepted issuers when no platform trust manager can be obtained.
				return new X509Certificate[0];
			}
		}
	}

	static final class PlatformHostnameVerifier implements HostnameVerifier {

		/**
		 * Captured once when the class initialises, so later changes to the default verifier are
		 * not seen.
		 */
		private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return PLATFORM_VERIFIER.verify(hostname, session);
		}
	}
}
