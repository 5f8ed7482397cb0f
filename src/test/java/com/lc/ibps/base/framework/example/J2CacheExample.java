/*
 * Caches each complete region/key/value triple from the arguments and echoes it back, then prints
 * all region sizes. For the first triple's region it prints that region's size and the key's value
 * after flushing the region, then flushes everything and closes the context.
 */
package com.lc.ibps.base.framework.example;

import com.lc.ibps.base.framework.config.FrameworkConfigure;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts FrameworkConfigure as a Spring application does (settings come as -D system
 * properties), then caches the "region key value" triples given as arguments.
 */
public class J2CacheExample {

	public static void main(String[] args) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(FrameworkConfigure.class);
		// Stops before an incomplete triple: with 7 arguments, i takes 0 and 3, and args[6] is
		// ignored.
		for (int i = 0; i + 2 < args.length; i += 3) {
			J2CacheUtil.getChannel().set(args[i], args[i + 1], args[i + 2]);
			System.out.println(args[i] + "/" + args[i + 1] + " = " + J2CacheUtil.getChannel().get(args[i], args[i + 1]).getValue());
		}
		System.out.println("sizeAll: " + J2CacheUtil.sizeAll());
		if (args.length >= 3) {
			String region = args[0];
			System.out.println("size(" + region.toUpperCase() + "): " + J2CacheUtil.size(region.toUpperCase()));
			J2CacheUtil.flush(region);
			System.out.println("after flush: " + region + "/" + args[1] + " = " + J2CacheUtil.getChannel().get(region, args[1]).getValue());
		}
		J2CacheUtil.flushAll();
		context.close();
	}
}
