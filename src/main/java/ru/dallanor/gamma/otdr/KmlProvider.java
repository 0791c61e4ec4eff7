package ru.dallanor.gamma.otdr;

import java.io.PrintStream;

/**
 * Расчёт географических координат точек трассы по расстоянию от её начала
 * и привязка меток к событиям рефлектограммы.
 */
public class KmlProvider {

	/**
	 * Географическая координата: долгота и широта в градусах, а также высота.
	 */
	public static class Coordinate implements Cloneable {
		protected double longitude; // Долгота
		protected double latitude; // Широта
		protected double altitude; // Высота

		/**
		 * Конструктор по долготе и широте.
		 */
		public Coordinate(double _longitude, double _latitude) {
			// Altitude stays 0 with this constructor.
			longitude = _longitude;
			latitude = _latitude;
		}

		/**
		 * Конструктор по долготе, широте и высоте.
		 */
		public Coordinate(double _longitude, double _latitude, double _altitude) {
			longitude = _longitude;
			latitude = _latitude;
			altitude = _altitude;
		}

		/**
		 * Геттер долготы
		 */
		public double getLongitude() {
			return longitude;
		}

		/**
		 * Сеттер долготы
		 */
		public Coordinate setLongitude(double longitude) {
			this.longitude = longitude;

			return this;
		}

		/**
		 * Геттер широты
		 */
		public double getLatitude() {
			return latitude;
		}

		/**
		 * Сеттер широты
		 */
		public Coordinate setLatitude(double latitude) {
			this.latitude = latitude;

			return this;
		}

		/**
		 * Геттер высоты
		 */
		public double getAltitude() {
			return altitude;
		}

		/**
		 * Сеттер высоты
		 */
		public Coordinate setAltitude(double altitude) {
			this.altitude = altitude;

			return this;
		}
	}

	static final boolean DEBUG = false;

	/**
	 * Точка на заданном расстоянии от start в направлении на end.
	 */
	private static Coordinate getDistancingCoordinate(Coordinate start, Coordinate end, double distance) {

		// The direction is a rhumb-line bearing, but the point is placed along a great circle. The
		// two nearly agree over short segments.
		return createCoord(start, getBearing(start, end), distance);
	}

	/**
	 * Расстояние в метрах между двумя точками по сферической теореме косинусов.
	 */
	private static double sphericalCosinus(double lat1, double lng1, double lat2, double lng2) {
		// Совпадающие точки: acos от значения чуть больше 1 дал бы NaN
		if (lat1 == lat2 && lng1 == lng2) {
			return 0.0;
		}
		double earthRadius = 6371000; // meters
		double dLng = Math.toRadians(lng2 - lng1);
		double sinLat1 = Math.sin(Math.toRadians(lat1));
		double sinLat2 = Math.sin(Math.toRadians(lat2));
		double cosLat1 = Math.cos(Math.toRadians(lat1));
		double cosLat2 = Math.cos(Math.toRadians(lat2));
		double cosLng = Math.cos(dLng);

		// Example: from (0°, 0°) to (0°, 1° longitude), acos(cos 1°) = 0.017453 rad, times 6371000
		// gives about 111195 m.
		return Math.acos(sinLat1 * sinLat2 + cosLat1 * cosLat2 * cosLng) * earthRadius;
	}

	/**
	 * Точка, удалённая от start на distanceMeters по азимуту azimuth (в градусах).
	 */
	private static Coordinate createCoord(Coordinate start, double azimuth, double distanceMeters) {
		double EARTH_RADIUS = 6371000; // meters
		final double R = EARTH_RADIUS, d = distanceMeters, τ = azimuth;
		// Angular distance in radians. For example, 1000 m gives 1000 / 6371000 ≈ 0.000157 rad.
		final double δ = d / R;
		final double θ = Math.toRadians(τ);
		double φ1 = 0, λ1 = 0, φ2 = 0, λ2 = 0;

		φ1 = Math.toRadians(start.getLatitude());
		λ1 = Math.toRadians(start.getLongitude());

		φ2 = Math.asin(Math.sin(φ1) * Math.cos(δ) + Math.cos(φ1) * Math.sin(δ) * Math.cos(θ));
		λ2 = λ1 + Math.atan2(Math.sin(θ) * Math.sin(δ) * Math.cos(φ1), Math.cos(δ) - Math.sin(φ1) * Math.sin(φ2));
		// Нормализация долготы в диапазон [-π, π)
		λ2 = (λ2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

		final double longitude = Math.toDegrees(λ2);
		final double latitude = Math.toDegrees(φ2);

		// Altitude of the result is 0.
		return new Coordinate(longitude, latitude);
	}

	/**
	 * Азимут по локсодромии от точки from к точке to.
	 * 
	 * Возвращает угол в градусах в диапазоне [0, 360).
	 */
	private static double getBearing(Coordinate from, Coordinate to) {
		double fromLatitudeRad = Math.toRadians(from.getLatitude());
		double fromLongitudeRad = Math.toRadians(from.getLongitude());
		double toLatitudeRad = Math.toRadians(to.getLatitude());
		double toLongitudeRad = Math.toRadians(to.getLongitude());

		double dLon = toLongitudeRad - fromLongitudeRad;
		double y = Math.tan(toLatitudeRad / 2 + Math.PI / 4);
		double x = Math.tan(fromLatitudeRad / 2 + Math.PI / 4);
		// Difference of the Mercator-stretched latitudes, which is the north-south leg of the
		// rhumb line.
		double a = Math.log(y / x);

		// Without limit check, the result is wrong -> ambiguous sign on θ
		//
		// Check : if ΔLon has magnitude > 180°
		if (Math.abs(dLon) > Math.PI) {
			// answer depend on the sign (and therefore the value > 180°) of dLon :
			// dLon magnitude can't exceed 2 π
			if (dLon > 0.0) {
				dLon = -(2.0 * Math.PI - dLon); // -(360° - dLon) if dLon is > 0
			} else {
				dLon = 2.0 * Math.PI + dLon; // +(360° + dLon) if dLon is <= 0
			}
		}
		double θ = Math.atan2(dLon, a);
		// atan2 returns values in (−180°, 180°], and the shift maps them to [0°, 360°). For
		// example, −90° becomes 270°.
		double bearing = (Math.toDegrees(θ) + 360.) % 360.; // NE [0-90°], SE [90-180°], SW [180-270°], NW [270-360°]
		return bearing;
	}

	/**
	 * Вычисляет расстояние между двумя точками
	 */
	private static double getDistanceInMeters(Coordinate coordinate1, Coordinate coordinate2) {
		return sphericalCosinus(coordinate1.getLatitude(), coordinate1.getLongitude(), coordinate2.getLatitude(),
				coordinate2.getLongitude());
	}

	/**
	 * α is in metres from the start of the trace. Returns true only when the relocation reports
	 * Success.
	 */
	public static boolean moveKeyEventsLandmark(SorFile sorGenerated, SorFile.KeyEventsItem keyEventsItem, double α) {
		// Receive coordinate of current event :
		Coordinate distanceCoordinate = getDistanceCoordinate(sorGenerated, α, true);
		if (null == distanceCoordinate) {
			return false;
		}

		SorFile.LandmarkRelocationResult result = sorGenerated.lnkParams.relocateLandmarkForKeyEvent(keyEventsItem,
				distanceCoordinate.getLatitude(), distanceCoordinate.getLongitude());

		return SorFile.LandmarkRelocationResult.Success == result;
	}

	/**
	 * Привязывает метку к событию, рассчитав координату события по
	 * расстоянию до него от начала трассы.
	 * 
	 * @return номер метки, связанной с событием.
	 */
	public static int createLandmarkForKeyEvent(SorFile sorGenerated, SorFile.KeyEventsItem keyEventsItem) {
		double α = sorGenerated.recalcDistance(keyEventsItem); // получить расстояние до события
		α *= 1000; // перевести в метры, поскольку функция
			   // KmlProvider.getDistanceCoordinate оперирует метрами.

		// Receive coordinate of current event :

		Coordinate distanceCoordinate = KmlProvider.getDistanceCoordinate(sorGenerated, α, true);
		if (null == distanceCoordinate) {
			return keyEventsItem.getLandmarkNumber();
		}

		SorFile.LandmarkRelocationResult relocationResult = sorGenerated.lnkParams.relocateLandmarkForKeyEvent(keyEventsItem,
				distanceCoordinate.getLatitude(), distanceCoordinate.getLongitude());

		DEBUGPRINT("new event fixing landmark creating result is '%s'\n", relocationResult.toString());

		// Returns the event's landmark number whatever the relocation result was.
		return keyEventsItem.getLandmarkNumber();
	}

	// Re-creates landmarks for all key events.
	// Returns -1 if there are no non-related landmarks, otherwise the number of relocated events.

	public static int reallocateKeyEventsLandmarks(SorFile sorGenerated) {
		// When every landmark is tied to an event, nothing is changed and the existing event
		// landmarks are kept.
		if (!sorGenerated.lnkParams.hasNonrelatedLandmarks()) {
			return -1;
		}

		// Сначала удалить все метки, связанные с событиями:
		sorGenerated.keyEvents.deleteEventsRelatedLandmarks();

		// Go through over all events and allocate/reallocate corresponding landmark..
		// для всех событий на измеренной трассе :
		int affectedEvents = 0;
		SorFile.KeyEventsItem nextEvent;
		for (int i = 0; i < sorGenerated.numberOfKeyEvents(); i++) {

			nextEvent = sorGenerated.keyEvents.events[i];

			// переменная α содержит расстояние до события в метрах :
			double α = sorGenerated.recalcDistance(nextEvent);
			α *= 1000;

			Coordinate coordinate = KmlProvider.getDistanceCoordinate(sorGenerated, α, true);
			// An event with no computable coordinate is skipped and not counted.
			if (coordinate != null) {
				// Try to allocate event to a landmark ( or to a N/A - landmark)
				SorFile.LandmarkRelocationResult relocationResult = sorGenerated.lnkParams.relocateLandmarkForKeyEvent(nextEvent,
						coordinate.getLatitude(), coordinate.getLongitude());

				if (SorFile.LandmarkRelocationResult.Success == relocationResult) {
					affectedEvents++;
				}
			}
		}

		return affectedEvents;
	}

	/**
	 * Определяет географическую координату точки трассы, удалённой на α метров
	 * от её начала, по координатам меток.
	 * 
	 * @return Координата или null, если меток нет или точка не найдена.
	 */
	public static Coordinate getDistanceCoordinate(SorFile sor, double α, boolean isbasedOnLandmarks) {

		boolean hasLandmarks = sor.hasLandmarks();

		if (!hasLandmarks) {
			return null;
		}

		double distance = 0;

		int _startLandmarkIndex = 0;

		boolean hasEvents = sor.hasKeyEvents();
		if (hasEvents) {

			for (int eventNumber = sor.keyEvents.events.length - 1; eventNumber >= 0; eventNumber--) {
				SorFile.KeyEventsItem event = sor.keyEvents.events[eventNumber];
				double eventDistance = sor.recalcDistance(event);
				eventDistance *= 1000;
				if (α >= eventDistance) {
					SorFile.Landmark landmark = sor.lnkParams.getLandmark(event);
					if (landmark == null) {
						continue;
					}
					// Landmark numbers start at 1 and array indices at 0.
					_startLandmarkIndex = landmark.landmarkNumber - 1;
					distance = eventDistance;
					break;
				}
			}
		}

		int length = sor.lnkParams.landmarks.length;

		// Walks each segment between neighbouring landmarks and adds up its great-circle length,
		// beginning with the segment that starts at the anchor landmark. An anchor that is the last
		// landmark has none: the segment that ends there is taken, counted from its own start.
		// Index 0 is skipped because each segment needs the landmark before it.
		for (int landmarkIndex = Math.min(_startLandmarkIndex + 1, length - 1); landmarkIndex < length; landmarkIndex++) {

			if (landmarkIndex <= 0) {
				continue;
			}

			SorFile.Landmark l1 = sor.lnkParams.landmarks[landmarkIndex - 1];

			SorFile.Landmark l2 = sor.lnkParams.landmarks[landmarkIndex];

			Coordinate coordinate1 = new Coordinate(sor.lnkParams.getLongitude(l1), sor.lnkParams.getLatitude(l1));

			Coordinate coordinate2 = new Coordinate(sor.lnkParams.getLongitude(l2), sor.lnkParams.getLatitude(l2));

			double segmentLength = getDistanceInMeters(coordinate1, coordinate2);

			if (landmarkIndex == _startLandmarkIndex) {
				distance -= segmentLength;
			}

			double nextDistance = distance + segmentLength;

			// When isbasedOnLandmarks is set, a point past the last landmark is extended along the
			// last segment. Example: with A and B 1000 m apart and α = 1500, the result is 1500 m
			// from A toward B, which is 500 m beyond B.
			if (α <= nextDistance || isbasedOnLandmarks && length - 1 == landmarkIndex) {

				return getDistancingCoordinate(coordinate1, coordinate2, α - distance);
			}

			distance = nextDistance;
		}

		// Null here means fewer than two landmarks, or α lies beyond the last landmark while
		// isbasedOnLandmarks is false.
		return null;
	}

	public static PrintStream DEBUGPRINT(String format, Object... args) {
		return null;
	}
}
