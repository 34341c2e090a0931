package jp.ac.lanrodor.spirit.util;

/**
 * ログイン失敗時に飛ばすException
 */
public class UnauthorizedException extends Exception {
}
