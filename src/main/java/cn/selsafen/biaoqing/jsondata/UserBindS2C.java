/*
 * Pairs an integer code with a UserInfoS2C payload; both fields are package-private.
 */
package cn.selsafen.biaoqing.jsondata;

public class UserBindS2C {
	int code;
	UserInfoS2C data;
}
