/*
 * Builds the app's server endpoint URLs from one base address and supplies a starting
 * request-parameter map. IP_URL comes from the system property "ymm.server" or a built-in default,
 * BASE_URL adds the API path to it, and each endpoint field joins a path onto BASE_URL once, when
 * the class is initialized. These statics are not final, but reassigning IP_URL or BASE_URL later
 * does not rebuild the strings already made; only AREA_RELATION_URL reads BASE_URL on each call.
 */
package com.nt.app.ymm.tools;

import android.text.TextUtils;

import com.nt.app.ymm.MyApp;

import java.util.HashMap;
import java.util.Map;

public class Constant {


	public final static int PAGE = 10;


	public final static String APP_PREFERENCE = "my_app";

	/**
	 * The default ends with a slash, so the paths appended to it here must not begin with one.
	 */
	public static String IP_URL = System.getProperty("ymm.server", "https://www.freight-service.example/");
	public static String WX_ID = "YOUR_WX_APP_ID";

	public static String BASE_URL = IP_URL + "transport/api/";

	public static String CAR_RESOURCE = BASE_URL + "carResource/list";
	public static String CAR_RESOURCE_DETAIL = BASE_URL + "carResource/detail";
	public static String AD_LIST = BASE_URL + "ad/list";


	public static String VEHICLE_TYPE = BASE_URL + "vehicleType/list";
	public static String GETCODE = BASE_URL + "getCode";
	public static String REGISTER = BASE_URL + "register";
	public static String confuseSearch = BASE_URL + "confuseSearch";
	public static String siginInByCode = BASE_URL + "siginInByCode";
	public static String siginInByPwd = BASE_URL + "siginInByPwd";
	public static String forgetPwd = BASE_URL + "forgetPwd";
	public static String cargoType = BASE_URL + "cargoType/list";
	/*按级别返回地区接口地址*/
	static public String AREA_RELATION_URL(int index) {
		// Picks the area endpoint by level: 1 gives getAreaA, 2 gives getAreaB, and every other
		// value (0, 3, 4 or negative) gives getAreaC.
		if (index == 1)
			return BASE_URL + "getAreaA";
		else if (index == 2)
			return BASE_URL + "getAreaB";
		else
			return BASE_URL + "getAreaC";
	}

	public static String goodsResource = BASE_URL + "goodsResource/list";

	public static String driverUpload = BASE_URL + "driverOwner/driverUpload";
	public static String ownerUpload = BASE_URL + "driverOwner/ownerUpload";

	public static String public_goods = BASE_URL + "goodsResource/upload";

	public static String public_goods_1 = BASE_URL + "goodsResource/uploadWithOutFile";

	public static String public_car = BASE_URL + "carResource/upload";

	public static String changePhoneStep1 = BASE_URL + "changePhoneStep1";

	public static String changePhoneStep2 = BASE_URL + "changePhoneStep2";

	public static String goods_detail = BASE_URL + "goodsResource/detail";

	public static String carBrand = BASE_URL + "carBrand/list";
	public static String getAdd = BASE_URL + "getAdd";
	public static String car_factory = BASE_URL + "carFactory/list";
	public static String userinfo = BASE_URL + "getUserInfo";

	public static String checkDriver = BASE_URL + "leadTheWay/checkUser";
	public static String changePwd = BASE_URL + "changePwd";
	public static String waylist = BASE_URL + "leadTheWay/list";
	public static String deletePublish = BASE_URL + "deletePublish";

	/**
	 * Built on IP_URL rather than BASE_URL, so this XML document sits outside the API path.
	 */
	public static String UPDATE_URL = IP_URL + "UPDATE/update.xml";

	public static String GOODS_REUPLOAD= BASE_URL + "goodsResource/reUpload";
	public static String CAR_REUPLOAD = BASE_URL + "carResource/reUpload";

	/**
	 * Returns a new mutable map on each call, so callers can add their own parameters without
	 * affecting other requests.
	 */
	public static Map<String, String> makeParam() {
		Map<String, String> map = new HashMap<>();
		// "uid" is added only when an account exists and its id is non-empty; otherwise the map is
		// returned empty.
		if (MyApp.getInstance().getAccount() != null && !TextUtils.isEmpty(MyApp.getInstance().getAccount().getId())) {
			map.put("uid", MyApp.getInstance().getAccount().getId());
		}
		return map;
	}

}
