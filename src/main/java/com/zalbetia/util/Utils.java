package com.zalbetia.util;

public class Utils {
}
