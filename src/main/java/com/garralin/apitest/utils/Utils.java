/*
 * Static helpers for empty checks, file reading, writing and copying, sleeping, timestamps,
 * reference expansion, numeric-aware and JSONPath value checks, hashing, connection-string lookup
 * and image similarity. Reference expansion is the one multi-step path: replaceEnvDataAndFunction
 * repeatedly finds innermost {{...}} references, and referenceValue resolves each one either
 * through the functions array or through EnvData. Most helpers turn failures into null, false or
 * -1 rather than exceptions.
 */
package com.garralin.apitest.utils;

import com.alibaba.fastjson.JSONObject;
import com.garralin.apitest.utils.functions.AddFunction;
import com.garralin.apitest.utils.functions.Function;
import com.garralin.apitest.utils.functions.GZIPFunction;
import com.garralin.apitest.utils.functions.GetWorkDir;
import com.garralin.apitest.utils.functions.RandomTextFunction;
import com.garralin.apitest.utils.functions.RandomUUID;
import com.garralin.apitest.utils.functions.RemoveStringFunction;
import com.garralin.apitest.utils.functions.ReplaceStringFunction;
import com.garralin.apitest.utils.functions.Timestamp;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * @ClassName Utils
 * @Description 公共工具类
 */
public class Utils {
	
	/**
	 * 可在用例中以{{__key(args)}}调用的函数
	 */
	private static Function[] functions = {new AddFunction(), new GZIPFunction(), new GetWorkDir(), new RandomTextFunction(),
			new RandomUUID(), new RemoveStringFunction(), new ReplaceStringFunction(), new Timestamp()};
	
	/**
	 * 最内层的变量或函数引用,其中不再含有{{或}}
	 */
	private static Pattern referencePattern = Pattern.compile("\\{\\{((?:(?!\\{\\{|\\}\\}).)*)\\}\\}", Pattern.DOTALL);
	/**
	 * Matched against the whole reference. The key is the word characters after a double
	 * underscore, and the greedy argument group runs to the last closing parenthesis, so
	 * __f(a,(b)) yields a and (b).
	 */
	private static Pattern functionPattern = Pattern.compile("__(\\w+)\\((.*)\\)", Pattern.DOTALL);
	
	public static boolean isEmpty(String str) {
		// Only null and the empty string count; a string of spaces is not empty.
		return str == null || str.equals("");
	}
	
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
	
	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}
	
	/**
	 * 创建目录,包含上级目录
	 */
	public static void createFloder(String path) {
		new File(path).mkdirs();
	}
	
	/**
	 * 以UTF-8读取整个文件,路径为空或文件不存在时抛出异常
	 */
	public static String readFile(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
	
	/**
	 * 以UTF-8写入文件,覆盖原内容
	 */
	public static void writeFile(String content, String path) {
		try {
			Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			Log.failed("写入文件失败:"+path);
		}
	}
	
	/**
	 * 等待毫秒
	 */
	public static void waitm(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the exception cleared, so the caller can still see
			// it; the wait then ends early.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * 等待秒
	 */
	public static void wait(int second) {
		// The long literal makes the product long, so large second counts don't overflow int.
		waitm(second * 1000L);
	}
	
	/**
	 * 当前时间,格式yyyyMMddHHmmssSSS
	 */
	public static String time() {
		// A new formatter is made per call, because SimpleDateFormat instances are not safe to
		// share between threads.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}
	
	/**
	 * 替换{{name}}为环境变量值,{{__key(args)}}为函数结果,由内向外替换;结果为null的引用保持原样
	 */
	public static String replaceEnvDataAndFunction(String str) {
		if(str == null)
			return null;
		String before;
		// Each pass replaces every innermost reference, then scans again, so nesting resolves from
		// inside out. With a set to 2, {{__f({{a}},1)}} becomes {{__f(2,1)}}, and on the next pass
		// the function keyed f receives 2 and 1. The loop stops once a pass changes nothing, which
		// is also what happens when only unresolved references remain.
		do {
			before = str;
			Matcher m = referencePattern.matcher(str);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String value = referenceValue(m.group(1));
				// quoteReplacement keeps $ and backslashes in values literal. An unresolved
				// reference is put back as its own text, so it leaves the string unchanged.
				m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
			}
			m.appendTail(sb);
			str = sb.toString();
		} while (!str.equals(before));
		return str;
	}
	
	private static String referenceValue(String reference) {
		Matcher m = functionPattern.matcher(reference);
		// Anything not of the __key(args) form is looked up as a variable name.
		if(!m.matches())
			return EnvData.getEnvData(reference);
		for (Function function : functions) {
			// The split limit of -1 keeps empty pieces, so a,, gives three arguments and () gives
			// one empty argument.
			if(function.getReferenceKey().equals(m.group(1)))
				return function.execute(m.group(2).split(",", -1));
		}
		// An unknown key yields null, which leaves the reference unreplaced.
		return null;
	}
	
	/**
	 * 比较字符串,均为数字时按数值比较,如"10"与"10.0"相等
	 */
	public static boolean verifyString4Double(String expected, String actual) {
		if(actual == null)
			return false;
		if(actual.equals(expected))
			return true;
		try {
			// Reached only when the texts differ. A null or non-numeric value throws and gives
			// false, while 1e1 against 10 passes.
			return Double.parseDouble(expected) == Double.parseDouble(actual);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 判断json中jsonpath对应的值是否与期望值一致
	 */
	public static boolean isJosnValueMatch(String content, String jsonpath, String expected) {
		try {
			// With DEFAULT_PATH_LEAF_TO_NULL a missing leaf reads as null instead of throwing;
			// that null then ends in the catch, giving false.
			Configuration conf = Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
			Object object = JsonPath.using(conf).parse(content).read(jsonpath);
			// Brackets and double quotes are stripped, so a one-element result such as ["a"]
			// compares as a, and several matches become a comma-joined text like a,b.
			String jsonValue = object.toString().replace("[","").replace("]","").replaceAll("\"","");
			return verifyString4Double(expected, jsonValue);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 文件MD5,小写十六进制;读取失败时返回null
	 */
	public static String getFileMD5(File file) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			StringBuffer md5 = new StringBuffer();
			for (byte b : digest) {
				// Each byte, negative ones included, becomes two lowercase hex digits, so the
				// result is 32 characters long.
				md5.append(String.format("%02x", b));
			}
			return md5.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 比较两个文件内容是否一致
	 */
	public static boolean compareFile(File actualFile, File expectedFile) throws Exception {
		// Both files are read whole into memory; a missing file throws to the caller.
		return Arrays.equals(Files.readAllBytes(actualFile.toPath()), Files.readAllBytes(expectedFile.toPath()));
	}
	
	/**
	 * 将实际结果文件保存在期望文件旁,文件名加_actual,如logo.png保存为logo_actual.png
	 * @return 保存路径,失败时返回null
	 */
	public static String saveFileWithActualResult(File actualFile, String path) {
		try {
			File expectFile = new File(path);
			String name = expectFile.getName();
			int index = name.lastIndexOf(".");
			// Only the last dot splits off the extension: a.tar.gz gives a.tar_actual.gz, and a
			// name without a dot just gets _actual appended.
			name = index < 0 ? name + "_actual" : name.substring(0, index) + "_actual" + name.substring(index);
			// Resolving to an absolute path first gives a bare file name a parent directory.
			File saveFile = new File(expectFile.getAbsoluteFile().getParentFile(), name);
			createFloder(saveFile.getParent());
			// An earlier actual file of the same name is overwritten.
			Files.copy(actualFile.toPath(), saveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return saveFile.getPath();
		} catch (Exception e) {
			Log.failed("保存真实返回结果失败:"+e.getMessage());
			return null;
		}
	}
	
	/**
	 * 从dbinfo文件中获取指定名称的数据库连接串,格式 type|user/password@host:port/dbname
	 * @return 文件无法读取或无此名称时返回null
	 */
	public static String getDBconnByName(String dbinfoPath, String name) {
		try {
			// A missing file, invalid JSON or an absent name all end as null.
			return JSONObject.parseObject(readFile(dbinfoPath)).getString(name);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 按颜色直方图比较图片相似度
	 * @return 1:相似度不低于score,0:低于score,-1:图片读取失败
	 */
	public static int imgCompare(String expectedPath, String actualPath, double score) {
		try {
			// ImageIO.read returns null for data it can't decode, and the exception that follows
			// gives -1.
			double[] expected = histogram(ImageIO.read(new File(expectedPath)));
			double[] actual = histogram(ImageIO.read(new File(actualPath)));
			double similarity = 0;
			// Histogram intersection: both histograms sum to 1, so the score runs from 0, for no
			// shared colour bin, to 1, for the same colour distribution at any size. An image half
			// red and half blue against an all-red one scores 0.5.
			for (int i = 0; i < expected.length; i++) {
				similarity += Math.min(expected[i], actual[i]);
			}
			return similarity >= score ? 1 : 0;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * 归一化颜色直方图,每个颜色通道分16级
	 */
	private static double[] histogram(BufferedImage image) {
		double[] bins = new double[16 * 16 * 16];
		int total = image.getWidth() * image.getHeight();
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				// The top four bits of red, green and blue form a 12-bit bin index, with alpha
				// masked away. Pure red 0xFF0000 lands in bin 3840 and pure blue 0x0000FF in bin
				// 15. Each pixel adds 1/total, so the bins sum to 1.
				bins[((rgb >> 12) & 0xF00) | ((rgb >> 8) & 0xF0) | ((rgb >> 4) & 0xF)] += 1.0 / total;
			}
		}
		return bins;
	}
	
	/**
	 * 按像素比较图片相似度,尺寸不同时相似度为0
	 * @return 1:相似度不低于score,0:低于score,-1:图片读取失败
	 */
	public static int imgCompare_px(String expectedPath, String actualPath, double score) {
		try {
			BufferedImage expected = ImageIO.read(new File(expectedPath));
			BufferedImage actual = ImageIO.read(new File(actualPath));
			double same = 0;
			if(expected.getWidth() == actual.getWidth() && expected.getHeight() == actual.getHeight()) {
				for (int x = 0; x < expected.getWidth(); x++) {
					for (int y = 0; y < expected.getHeight(); y++) {
						// Alpha is masked off so only RGB has to match. When the sizes differ this
						// loop is skipped and the score stays 0, which still meets a score of 0.
						if((expected.getRGB(x, y) & 0xFFFFFF) == (actual.getRGB(x, y) & 0xFFFFFF))
							same++;
					}
				}
				// A 10 by 10 image half red and half blue against an all-red one gives 50/100 =
				// 0.5.
				same = same / (expected.getWidth() * expected.getHeight());
			}
			return same >= score ? 1 : 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
