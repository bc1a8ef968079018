/*
 * Maps an integer weather condition id onto a smaller set of condition codes by testing single ids
 * and inclusive ranges, and returns 3200 when none matches. No two ranges overlap, so at most one
 * branch assigns a value for any input.
 */
package com.peltera.watchface.titaniumbrave.weather.OpenWeather;

public class ConvertCondition {
	public static int ConvertConditionResult(int weatherCondition) {
		// Kept when no branch matches: for example 614, 700, 780, 950 or any negative id all
		// return 3200.
		int _weatherCondition = 3200;

		// These are separate ifs, not an else-if chain, so every test runs; if two ranges ever
		// overlapped, the later assignment would win without warning.
		if (weatherCondition >= 200 && weatherCondition <= 232)
			_weatherCondition = 4; // storm!

		if (weatherCondition >= 300 && weatherCondition <= 321)
			_weatherCondition = 9; // drizzle

		if (weatherCondition >= 500 && weatherCondition <= 501)
			_weatherCondition = 11; // rain

		if (weatherCondition >= 502 && weatherCondition <= 504)
			_weatherCondition = 12; // hard rain

		if (weatherCondition == 511)
			_weatherCondition = 10; // freezing rain

		// 520–521 reuse code 11 and 522–531 reuse code 12, so 521 yields 11 and 522 yields 12, the
		// same as 501 and 502.
		if (weatherCondition >= 520 && weatherCondition <= 521)
			_weatherCondition = 11; // rain
		if (weatherCondition >= 522 && weatherCondition <= 531)
			_weatherCondition = 12; // hard rain

		if (weatherCondition == 600)
			_weatherCondition = 14; // light snow

		if (weatherCondition == 601)
			_weatherCondition = 16; // snow

		if (weatherCondition == 602)
			_weatherCondition = 41; // heavy snow

		if (weatherCondition >= 611 && weatherCondition <= 613)
			_weatherCondition = 8; // freezing rain

		if (weatherCondition >= 615 && weatherCondition <= 620)
			_weatherCondition = 5; // rain and snow

		if (weatherCondition >= 621 && weatherCondition <= 622)
			_weatherCondition = 10; // snow shower

		if (weatherCondition >= 701 && weatherCondition <= 771)
			_weatherCondition = 15; // fogs

		if (weatherCondition == 781)
			_weatherCondition = 2; // tornado

		if (weatherCondition == 800)
			_weatherCondition = 32; // clear sky

		if (weatherCondition >= 801 && weatherCondition <= 804)
			_weatherCondition = 44; // clouds

		// Several branches share a code: 781, 900–902 and 961–962 all give 2, while 905, 956 and
		// 957–959 all give 24.
		if (weatherCondition >= 900 && weatherCondition <= 902)
			_weatherCondition = 2; // tornado

		if (weatherCondition == 903)
			_weatherCondition = 25; // dollar sign

		if (weatherCondition == 904)
			_weatherCondition = 36; // ascendant

		if (weatherCondition == 905)
			_weatherCondition = 24; // flags

		if (weatherCondition == 906)
			_weatherCondition = 17; // hail

		if (weatherCondition == 951)
			_weatherCondition = 44; // clouds

		if (weatherCondition >= 952 && weatherCondition <= 955)
			_weatherCondition = 20; // haze

		if (weatherCondition == 956)
			_weatherCondition = 24; // flags

		if (weatherCondition >= 957 && weatherCondition <= 959)
			_weatherCondition = 24; // flags

		if (weatherCondition == 960)
			_weatherCondition = 37; // severe thunder storm

		if (weatherCondition == 961 || weatherCondition == 962)
			_weatherCondition = 2; // tornado

		return _weatherCondition;
	}

}
