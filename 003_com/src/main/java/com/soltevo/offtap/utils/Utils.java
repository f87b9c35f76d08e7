/*
 * General-purpose static helpers shared across the program: reading and writing text, binary and
 * serialized files, walking and deleting directory trees, zipping, parsing numbers and XML,
 * sorting and joining collections, decoding int arrays of byte values, and launching processes.
 * The parallel helpers run Callback objects either on a new fixed thread pool or on one thread
 * each. Every call goes through executeInParallel, so failures land in a shared Vector, and
 * processExceptions then decides what to throw. executeProcess starts two InputSucker threads that
 * drain the child's output into a ProcessLaunchResults. concurrentifyAllCollections walks an
 * object graph by reflection and swaps getter/setter collection properties for concurrent copies.
 */
package com.soltevo.offtap.utils;

import com.soltevo.offtap.support.ZAPIStatsCounter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utils {

	/**
	 * Used for the retry warnings in tryNTimesWithSleepAndReason.
	 */
	private static final Logger logger=Logger.getLogger(Utils.class);

	/**
	 * Reads the whole resource with the platform default charset and rebuilds it line by line with
	 * \n separators. trim() then drops leading and trailing whitespace, including blank lines at
	 * either end, so "\n a\nb\n" comes back as "a\nb". The stream is closed in finally even when
	 * reading fails.
	 */
	public static String getURLContentAsString(String url) throws FileNotFoundException,IOException{
		StringBuffer retVal=new StringBuffer();
		InputStream inputStream=new URL(url).openStream();
		try {
			BufferedReader br=new BufferedReader(new InputStreamReader(inputStream));
			String line=null;
			while ((line=br.readLine())!=null){
				retVal.append(line);
				retVal.append("\n");
			}
			return retVal.toString().trim();
		} finally {
			inputStream.close();
		}
	}
	
	/**
	 * Any failure, including a malformed URL or an I/O error, yields null instead of an exception,
	 * so callers must check for null.
	 */
	public static String getURLContentAsStringSafe(String url){
		try {
			return getURLContentAsString(url);
		} catch (Throwable t){
			return null;
		}
	}

	
	/**
	 * Null-safe equality: two nulls are equal, one null never equals a non-null, and otherwise
	 * o1.equals(o2) decides.
	 */
	public static boolean areEqual(Object o1,Object o2){
		if (o1==null && o2==null)
			return true;
		else if (o1!=null && o2!=null)
			return o1.equals(o2);
		else
			return false;
	}
	
	/**
	 * A null varargs array, as in toList((Object[])null), yields an empty mutable list rather than
	 * failing; elements, nulls included, keep their order.
	 */
	public static <T> List<T> toList(T ...objects){
		ArrayList<T> retVal=new ArrayList();
		if (objects!=null){
			for (T o:objects)
				retVal.add(o);
		}
		return retVal;
	}

	/**
	 * Same null handling as toList; duplicates collapse by equals and order is not kept.
	 */
	public static <T> Set<T> toSet(T ...objects){
		HashSet<T> retVal=new HashSet<T>();
		if (objects!=null){
			for (T o:objects)
				retVal.add(o);
		}
		return retVal;
	}
	
	/**
	 * Reads the arguments as alternating key, value pairs into an insertion-ordered map; the local
	 * sentinel is compared by identity, so null can serve as a key. Example:
	 * toMap("a",1,"b",2,"c") gives {a=1, b=2}, and the trailing unpaired "c" is dropped. A
	 * repeated key keeps its first position but takes the later value.
	 */
	public static Map toMap(Object ...objects){
		Object nullObjectNeverUsed="null_object_never_used";
		Map retVal=new LinkedHashMap();
		Object currKey=nullObjectNeverUsed;
		for (Object current:objects){
			if (nullObjectNeverUsed==currKey)
				currKey=current;
			else {
				retVal.put(currKey,current);
				currKey=nullObjectNeverUsed;
			}
		}
		return retVal;
	}
	
	/**
	 * Null counts as zero megabytes; otherwise the multiplication is done in long, so 5 becomes
	 * 5,242,880.
	 */
	public static long convertSizeInMBToBytes(Long incoming){
		if (incoming==null)
			return 0;
		return incoming*1024*1024;
	}
	
	/**
	 * Integer division truncates, so 1,572,864 bytes (1.5 MB) gives 1; a null argument fails on
	 * unboxing.
	 */
	public static long convertSizeInBytesToMB(Long incoming){
		return incoming/1024/1024;
	}
	
	/**
	 * Creates and immediately catches an exception only to print the current stack trace, with the
	 * message, to standard error; nothing reaches the caller.
	 */
	public static void dumpStackTrace(String message){
		try{
			throw new Exception(message+" via Utils.dumpStack()");
		} catch (Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * True only for a non-null, non-empty collection; the Map overload below applies the same
	 * rule.
	 */
	public static boolean isReal(Collection c){
		return c!=null && c.size()>0;
	}

	public static boolean isReal(Map m){
		return m!=null && m.size()>0;
	}
	
	/**
	 * Returns absolute paths of every file below directory, depth-first, and of every subdirectory
	 * too when includeDirectories is set. A directory's own path comes before its contents. A
	 * missing or unreadable directory gives an empty list.
	 */
	public static List<String> getFilesRecursive(String directory,boolean includeDirectories){
		List<String> fullPaths=new ArrayList<>();
		getAllFilesRecursive(directory,fullPaths,includeDirectories);
		return fullPaths;
	}
	
	/**
	 * File.list returns null for a non-directory or on an I/O error, which ends that branch
	 * silently; sibling order is whatever the file system reports.
	 */
	private static void getAllFilesRecursive(String root,List<String> soFar,boolean includeDirectories){
		String kids[]=new File(root).list();
		if (kids!=null){
			for (String kid:kids){
				File kidFile=new File(root+File.separator+kid);
				if (kidFile.isDirectory()){
					if (includeDirectories)
						soFar.add(kidFile.getAbsolutePath());
					getAllFilesRecursive(kidFile.getAbsolutePath(),soFar,includeDirectories);
				} else
					soFar.add(kidFile.getAbsolutePath());
			}
		}
	}
	

	
	/**
	 * Deletes in repeated passes because a directory can only be deleted once it is empty. Each
	 * pass relists everything and tries every path, so parents that failed while they still had
	 * children succeed on a later pass. The loop continues while a pass deletes something; a pass
	 * that deletes nothing throws with the remaining paths.
	 */
	public static void deleteFilesRecursive(String rootPath){
		boolean anySucceedeed;
		List<String> files;
		do {
			anySucceedeed=false;
			files=getFilesRecursive(rootPath,true);
			//now trim out any nfs000
			for (String file:new ArrayList<String>(files)){
				if (file.contains(".nfs000"))
					files.remove(file);
			}
			//in case of directories, if there are no files left, then
			//we're done
			if (files.size()==0){
				// Reached once nothing deletable remains; the root's delete result is not checked,
				// so the method returns even if the root stays.
				new File(rootPath).delete(); //nuke the root!
				return;
			}
			
			for (String file:files){
				if (new File(file).delete())
					anySucceedeed=true;
			}
		} while (anySucceedeed==true || files.size()<=0);
		throw new RuntimeException("Unable to delete all files in "+rootPath+" still see "+files);
	}	
	
	/**
	 * Replaces any existing content; see the three-argument form.
	 */
	public static void writeFile(String filename,String contents) throws IOException{
		writeFile(filename,contents,false);
	}
	
	/**
	 * FileWriter encodes with the platform default charset. append true adds to the end of an
	 * existing file, false replaces it, and a missing file is created either way.
	 */
	public static void writeFile(String filename,String contents,boolean append) throws IOException{
		BufferedWriter bw=null;
		try{
			bw=new BufferedWriter(new FileWriter(filename,append));
			bw.write(contents);
			bw.flush();
			bw.close();
		} finally{
			if (bw!=null)
				bw.close();
		}
	}

	/**
	 * Raw bytes are written unchanged; append chooses between extending and replacing the file.
	 */
	public static void writeFileBinary(String filename, byte[] contents, boolean append) throws IOException {
		FileOutputStream bw = null;
		try {
			bw = new FileOutputStream(filename, append);
			bw.write(contents);
			bw.flush();
			bw.close();
		} finally {
			if (bw != null) {
				bw.close();
			}
		}
	}

	/**
	 * Copies the file through a 16 KB buffer into memory, so the whole file must fit in the heap;
	 * the input stream is closed in finally.
	 */
	public static byte[] readFileBinary(String filename) throws IOException {
		FileInputStream fis = new FileInputStream(filename);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		;
		try {
			byte[] bytes = new byte[16 * 1024];
			int length = -1;
			while ((length = fis.read(bytes)) != -1) {
				baos.write(bytes, 0, length);
			}
			
			return baos.toByteArray();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Every failure is discarded, so the caller cannot tell whether the file was written.
	 */
	public static void writeFileSafe(String filename,String contents){
		try {
			writeFile(filename,contents);
		} catch (Throwable t){
			
		}
	}
	
	/**
	 * Writes one entry per distinct input path at best compression; duplicates are removed through
	 * a HashSet, so entry order does not follow fileNames. Entry names are the paths with baseDir
	 * stripped as a plain string prefix: baseDir "/data/" with "/data/a/b.txt" gives "a/b.txt",
	 * while a path outside baseDir keeps its full name.
	 */
	public static void createZipFile(List<String> fileNames,String outputFileName,String baseDir) throws IOException{
		 ZipOutputStream outStream=null;
		 try {
			outStream=new ZipOutputStream(new FileOutputStream(outputFileName));	
			// Compression Level
			outStream.setLevel(Deflater.BEST_COMPRESSION);
			for (String inputFileName : (List<String>)Utils.removeDuplicates(fileNames)) {
				FileInputStream inStream=null;
				try {
					inStream = new FileInputStream(inputFileName);
					if (baseDir!=null && inputFileName.startsWith(baseDir))
						inputFileName=inputFileName.substring(baseDir.length());
					ZipEntry ze = new ZipEntry (inputFileName);
			        outStream.putNextEntry(ze);
		            byte [] buffer = new byte[1024];
		            int bytesRead;
			        while ((bytesRead = inStream.read(buffer)) > 0) {
			        	outStream.write(buffer, 0, bytesRead);
		            }
				} catch (Exception e){
					// skip files that can't be added and go on with the rest
				} finally {
					// Both closes run even when opening the input failed; inStream is then still
					// null, and the exception from its close is swallowed.
					try {outStream.closeEntry();} catch (Throwable t){}
					try {inStream.close();} catch (Throwable t){}
				}
			}
		} catch (IOException ex){
			// Only an I/O failure on the archive itself gets here; it is printed and rethrown, and
			// the finally still closes the archive.
			ex.printStackTrace();
			throw ex;
		} finally {
			if (outStream!=null)
				outStream.close();
		}
	}	
	
	
	/**
	 * Returns 0 for null, empty or non-numeric text and for values outside int range, so "12a" and
	 * "0" both give 0.
	 */
	public static int parseInt(String s){
		try {
			return Integer.parseInt(s);
		} catch (Throwable t){
			return 0;
		}
	}

	/**
	 * Same rule as parseInt, with long range.
	 */
	public static long parseLong(String s){
		try {
			return Long.parseLong(s);
		} catch (Throwable t){
			return 0;
		}
	}

	/**
	 * Builds a DOM from an XML string. External general and parameter entities and
	 * entity-reference expansion are turned off, so the parser neither pulls in nor inlines
	 * outside content. Any parser setup, syntax or read failure comes back as an unchecked
	 * RuntimeException wrapping the cause.
	 */
	private static Document parseXmlFile(String in) {
	    try {
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // don't resolve external entities
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        InputSource is = new InputSource(new StringReader(in));
	        return db.parse(is);
	    } catch (ParserConfigurationException e) {
	        throw new RuntimeException(e);
	    } catch (SAXException e) {
	        throw new RuntimeException(e);
	    } catch (IOException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Sorts the distinct values by natural order, then for each value appends every key that maps
	 * to it, scanning the whole key set once per value. Example: {a=3, b=1, c=3} yields [b, a, c],
	 * with a and c in key-set order. If the values aren't mutually comparable, the sort failure is
	 * ignored and HashSet order is used.
	 */
	public static List getKeysSortedByValues(Map theMap){
		List values=new ArrayList(new HashSet(theMap.values()));
		List keysToReturn=new ArrayList();
		try {
			Collections.sort(values);
		} catch (Throwable t){}
		for (Object curr:values){
			for (Object key:theMap.keySet()){
				if (curr.equals(theMap.get(key)))
					keysToReturn.add(key);
			}
		}
		return keysToReturn;
	}
	
	
	/**
	 * Sorts a copy, so the caller's collection is untouched; if the comparator throws, the copy is
	 * returned in whatever order it reached.
	 */
	public static <X> List<X> getUICentricSortedList(Collection<X> c){
		ArrayList<X> retVal=new ArrayList<X>(c);
		try {
			Collections.sort(retVal,new UICentricComparator());
		} catch (Throwable t){}
		return retVal;
	}


	
	
	/**
	 * Identifier checks use String.valueOf in upper case and decide first; otherwise the natural
	 * compareTo result is used, or 0 when the values aren't mutually comparable. Example: [zeta,
	 * path, Name, alpha] sorts to [Name, path, alpha, zeta]. Name wins every comparison, path
	 * beats anything outside the three identifiers, and the rest follow compareTo.
	 */
	private static class UICentricComparator implements Comparator {
		//NAME sorts first, then UUID and PATH (case-insensitive), then everything else in natural order
		private final List<String> UPPER_CASE_UI_IDENTIFIERS=Utils.toList("UUID","NAME","PATH");
		
		@Override
		public int compare(Object o1, Object o2) {
			// Computed up front but returned only when the identifier checks below don't decide; a
			// failing compareTo leaves it at 0.
			int tentativeResult=0;
			try {
				tentativeResult=((Comparable)o1).compareTo((Comparable)o2);
			} catch (Throwable t){ }
			if ("NAME".equals(String.valueOf(o1).toUpperCase()))
				return -2;
			if ("NAME".equals(String.valueOf(o2).toUpperCase()))
				return 2;
			if (UPPER_CASE_UI_IDENTIFIERS.contains(String.valueOf(o1).toUpperCase()) && !UPPER_CASE_UI_IDENTIFIERS.contains(String.valueOf(o2).toUpperCase()))
				return -1;
			if (UPPER_CASE_UI_IDENTIFIERS.contains(String.valueOf(o2).toUpperCase()) && !UPPER_CASE_UI_IDENTIFIERS.contains(String.valueOf(o1).toUpperCase()))
				return 1;
			return tentativeResult;
		}
	}

	/**
	 * Natural-order copy: a null comparator means Comparable ordering. Any failure, such as a null
	 * or non-Comparable element, returns the copy unsorted.
	 */
	public static <X> List<X> getSortedList(Collection<X> c){
		ArrayList<X> retVal=new ArrayList<X>(c);
		try {
			Collections.sort(retVal, null);
		} catch (Throwable t){}
		return retVal;
	}
	
	/**
	 * Java-serializes the object through GZIP into memory. Closing the object stream in finally
	 * also finishes the GZIP trailer, which has to happen before toByteArray, or the returned
	 * bytes would lack it.
	 */
	public static byte[] compressObject(Serializable object) throws Exception{
		ObjectOutputStream oos=null;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try {
			oos = new ObjectOutputStream(new GZIPOutputStream(baos));
			oos.writeObject(object);
		} finally {
			try {oos.flush();} catch (Exception t){}
			try {oos.close();} catch (Exception t){}
		}
		return baos.toByteArray();		
	}
	
	/**
	 * Inverse of compressObject: the bytes must be GZIP data wrapping a serialized object, or the
	 * stream constructors throw, and the result's class must be loadable here.
	 */
	public static Object decompressObject(byte bytes[]) throws Exception{
		ObjectInputStream oos=null;
		ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
		try {
			oos = new ObjectInputStream(new GZIPInputStream(bais));
			return oos.readObject();
		} finally {
			try {oos.close();} catch (Exception t){}
		}
	}
	
	/**
	 * Plain serialization without GZIP, so files written here are read by readObjectFromFile, not
	 * decompressObject.
	 */
	public static void writeObjectToFile(String filename,Serializable object) throws Exception{
		ObjectOutputStream oos=null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(filename));
			oos.writeObject(object);
		} finally {
			try {oos.flush();} catch (Throwable t){}
			try {oos.close();} catch (Throwable t){}
		}
	}
	
	/**
	 * Reads one serialized object from the start of the file; the stream is closed even when
	 * reading fails.
	 */
	public static Object readObjectFromFile(String filename) throws Exception{
		ObjectInputStream oos=null;
		try {
			oos = new ObjectInputStream(new FileInputStream(filename));
			return oos.readObject();
		} finally {
			try {oos.close();} catch (Throwable t){}
		}
	}	
	
	/**
	 * Null stays null; otherwise returns a new list of the elements distinct by equals, in HashSet
	 * order rather than input order.
	 */
	public static List<?> removeDuplicates(Collection<?> incoming){
		if (incoming==null)
			return null;
		return new ArrayList<>(new HashSet(incoming));
	}
	
	/**
	 * Case-insensitive match of "WIN" anywhere in the os.name system property.
	 */
	public static boolean isWindows(){
		return System.getProperty("os.name").toUpperCase().contains("WIN");
	}
	
    /**
     * Starts the process and at once starts one reader thread each for stdout and stderr, so the
     * child doesn't stall on a full pipe. With waitForFinish the call blocks for the exit code and
     * then joins both readers, so the line lists are complete on return. Without it the exit code
     * stays 0 and the lists keep growing after return.
     */
    public static ProcessLaunchResults executeProcess(String args[],boolean waitForFinish,String textToWaitFor) throws Exception {
    	Process p=Runtime.getRuntime().exec(args);
    	ProcessLaunchResults plr=new ProcessLaunchResults();
        InputSucker outputStreamSucker=new InputSucker(p.getInputStream(),plr.getOutputLines());
        outputStreamSucker.start();
        InputSucker errorSucker=new InputSucker(p.getErrorStream(),plr.getErrorLines());
        errorSucker.start();
    	if (waitForFinish){
    		p.waitFor();
    		plr.setExitCode(p.exitValue());
    	}
    	// Polls every 250 ms until a whole output or error line equals the text, or the process
    	// has exited; exitValue throws while the process still runs, and that is
    	// swallowed.
    	if (StringUtils.isReal(textToWaitFor)){
    		while (true){	
    			Thread.sleep(250);
    			if (plr.getOutputLines().contains(textToWaitFor) || plr.getErrorLines().contains(textToWaitFor))
    				break;
    			//stop waiting if the process has already exited
    			try {p.exitValue(); break;} catch (Throwable t){}
    		}
    	}
    	if (waitForFinish){
    		outputStreamSucker.join();
        	errorSucker.join();
    	}
        plr.setProcess(p);
		return plr;
    }
    
    
    
    /**
     * What executeProcess saw: the lines of standard output and of standard error (filled by the
     * reader threads while the process runs), the exit code once it has finished, and the process.
     */
    public static class ProcessLaunchResults {
    	/**
    	 * Vector is synchronized, so the reader threads can append while the caller reads.
    	 */
    	private final List<String> outputLines=new Vector<String>();
    	private final List<String> errorLines=new Vector<String>();
    	/**
    	 * Set only when executeProcess waited for the process; otherwise it stays 0.
    	 */
    	private int exitCode;
    	private Process process;

    	public List<String> getOutputLines(){return outputLines;}
    	public List<String> getErrorLines(){return errorLines;}
    	public int getExitCode(){return exitCode;}
    	public void setExitCode(int exitCode){this.exitCode=exitCode;}
    	public Process getProcess(){return process;}
    	public void setProcess(Process process){this.process=process;}
    }

    /**
     * Copies each line of one process stream into the destination list until end of stream.
     */
    private static class InputSucker extends Thread {
    	InputStream stream;
    	List<String> destination;
    	InputSucker(InputStream stream,List<String> destination){
    		this.stream=stream;
    		this.destination=destination;
    	}
    	
    	/**
    	 * The thread ends when the stream reaches end of input or a read fails.
    	 */
    	public void run(){
            BufferedReader bis = new BufferedReader (new InputStreamReader(stream));
            String s;
            while (true) {
                try {
                	// The normal end and a read failure both return, so the outer loop body runs
                	// once.
                	while ( ((s=bis.readLine()))!=null)
                		destination.add(s);
                	return;
                } catch (Throwable t){
                	//stop reading after a failed read
                	return;
                }
            }
    	}
    }
    
    /**
     * Entry point for the reflective walk. An identity-based visited set stops the walk on cycles
     * and treats objects that are equal but distinct as separate. The elapsed milliseconds are
     * recorded with StatsCollector under concurrentify-collections.
     */
    public static void concurrentifyAllCollections(Object o){
    	long startTime=System.currentTimeMillis();
    	concurrentifyAllCollections(o, Collections.newSetFromMap(new IdentityHashMap()));
    	long duration=System.currentTimeMillis()-startTime;
    	StatsCollector.getInstance().addCounter("concurrentify-collections",duration);
    }
    
    /**
     * Pairs each public getX, or no-argument isX, with a one-argument setX of the same suffix. For
     * each pair it swaps a non-null Map, List or Set value for a ConcurrentHashMap,
     * CopyOnWriteArrayList or CopyOnWriteArraySet copy, skipping values already of that type. It
     * then recurses into collection elements and map values, not keys. Failures on the top
     * object's properties throw IllegalArgumentException, while anything thrown by a nested object
     * is swallowed at the recursion site.
     */
    @SuppressWarnings("unchecked")
	private static void concurrentifyAllCollections(Object o, Set alreadyProcessed) {
    	alreadyProcessed.add(o);
    	Class c = o.getClass();
    	Method []methods = c.getMethods();
    	Map<String,Method> getMethodsMap = new HashMap<>();
    	Map<String,Method> setMethodsMap = new HashMap<>();
    	List<String> getMethods = new ArrayList<>();
    	List<String> setMethods = new ArrayList<>();
    	// We will build a list of get and set
		for (Method currMethod : methods) {
			if (currMethod.getName().startsWith("get") || (currMethod.getName().startsWith("is") && currMethod.getParameterTypes().length == 0)) {
				getMethods.add(currMethod.getName());
				getMethodsMap.put(currMethod.getName(), currMethod);
			}
			if (currMethod.getName().startsWith("set") && currMethod.getParameterTypes().length == 1) {
				setMethods.add(currMethod.getName());
				setMethodsMap.put(currMethod.getName(), currMethod);
			}
		}

		// lets build a Set/Get pair
		for (String getMethod : getMethods) {
			// isActive pairs with setActive, and getName with setName.
			String replacedName = getMethod.startsWith("get") ? "set" + getMethod.substring(3) : "set" + getMethod.substring(2);
			if (setMethods.contains(replacedName)) {
				Method getMethodObj = getMethodsMap.get(getMethod);
				Method setMethodObj = setMethodsMap.get(replacedName);

				// invoke the methods
				try {
					// isInstance of a new HashMap asks whether the declared return type can hold a
					// HashMap, so Map, HashMap, AbstractMap and Object all qualify.
					// ConcurrentHashMap rejects null keys and values, so copying a map that
					// contains one throws, and that surfaces as IllegalArgumentException.
					if (getMethodObj.getReturnType() != null && getMethodObj.getReturnType().isInstance(new HashMap())) {
						Map map = (Map) getMethodObj.invoke(o);
						if (map != null && !(map instanceof ConcurrentHashMap)) {
							ConcurrentHashMap concurrentOne = new ConcurrentHashMap(map);
							setMethodObj.invoke(o, concurrentOne);
						}
					}
					// Same test for lists: the property is read and replaced with a
					// CopyOnWriteArrayList copy unless it already is one.
					if (getMethodObj.getReturnType() != null && getMethodObj.getReturnType().isInstance(new ArrayList())) {
						List list = (List) getMethodObj.invoke(o);
						if (list != null && !(list instanceof CopyOnWriteArrayList)) {
							CopyOnWriteArrayList concurrentOne = new CopyOnWriteArrayList(list);
							setMethodObj.invoke(o, concurrentOne);
						}
					}
					// The CopyOnWriteArraySet copy keeps one of each equal element, so the set's
					// content is preserved.
					if (getMethodObj.getReturnType() != null && getMethodObj.getReturnType().isInstance(new HashSet())) {
						Set set = (Set) getMethodObj.invoke(o);
						if (set != null && !(set instanceof CopyOnWriteArraySet)) {
							CopyOnWriteArraySet concurrentOne = new CopyOnWriteArraySet(set);
							setMethodObj.invoke(o, concurrentOne);
						}
					}
					try {
						// The getter is invoked again so the walk sees the replacement collection
						// just set.
						Object getValue = getMethodObj.invoke(o);
						if (getValue instanceof Collection) {
							for (Object o2 : (Collection) getValue) {
								// Elements are checked against the identity set before descending.
								// A null element makes the nested call throw; the catch below
								// absorbs it, which ends the walk of that collection.
								if (!alreadyProcessed.contains(o2))
									concurrentifyAllCollections(o2, alreadyProcessed);
							}
						}
						if (getValue instanceof Map) {
							for (Object o2 : ((Map) getValue).values()) {
								if (!alreadyProcessed.contains(o2))
									concurrentifyAllCollections(o2, alreadyProcessed);
							}
						}
					} catch (Exception e) {
						// failures while recursing into the elements are ignored
					}
				} catch (Exception ite) {
					// Only failures from the three replacement blocks arrive here; the message
					// names the getter/setter pair and the object.
					throw new IllegalArgumentException("Error invoking " + getMethod + " and " + replacedName + " on " + o + " specifics were " + ite);
				}
			}
		}
    }
    
    
    
    /**
     * An interrupt ends the sleep early and is swallowed, which leaves the thread's interrupt flag
     * cleared.
     */
    public static void sleep(long l){
    	try {Thread.sleep(l);} catch (Throwable t){}
    }

    /**
     * Calls the callback until it returns without an exception, at most n times, sleeping between
     * tries; the last failure is thrown. The reason names the call in the log.
     */
    public static Object tryNTimesWithSleepAndReason(int n,Callback callback,long sleepInMilliseconds,String reason) throws Exception {
    	// Counts tries from 1. With n=3, failures on tries 1 and 2 are logged and followed by a
    	// sleep, and a third failure is rethrown; any n of 1 or less gets exactly one try.
    	for (int i=1;;i++){
    		try {
    			return callback.call();
    		} catch (Exception e){
    			if (i>=n)
    				throw e;
    			logger.warn(reason+": try "+i+" of "+n+" failed, retrying in "+sleepInMilliseconds+" ms: "+e.getMessage());
    			sleep(sleepInMilliseconds);
    		}
    	}
    }
        
    /**
     * Unit of work for the retry and parallel helpers: its result is collected, and its exception
     * is either retried or gathered.
     */
    public static interface Callback {
    	public Object call() throws Exception;
    }

    /**
     * Defaults: the first exception is thrown alone, there is no timeout, and the pool has 100
     * threads.
     */
    public static List<Object> executeCallbacksInParallel(List<Callback> callbacks) throws Exception{
    	return executeCallbacksInParallel(callbacks,false);
    }
    
    /**
     * A timeout of -1 selects blocking collection in the pooled path.
     */
    public static List<Object> executeCallbacksInParallel(List<Callback> callbacks,boolean throwAllExceptions) throws Exception {
    	return executeCallbacksInParallel(callbacks,throwAllExceptions,-1);
    }

    /**
     * Any failure, including a callback's exception, is printed and turned into null, so null
     * means the batch failed, not that it was empty.
     */
    public static List<Object> executeCallbacksInParallelWithTimeoutEatExceptions(List<Callback> callbacks,long timeoutInMilliseconds) {
    	try {
    		return executeCallbacksInParallel(callbacks, false,timeoutInMilliseconds);
    	} catch (Throwable t){
    		t.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Propagates the first callback exception rather than a combined one.
     */
    public static List<Object> executeCallbacksInParallelWithTimeoutThrowExceptions(List<Callback> callbacks,long timeoutInMilliseconds) throws Exception {
    	return executeCallbacksInParallel(callbacks,false,timeoutInMilliseconds);
    }
    
    //runs each callback in its own thread and waits for all of them until the timeout has passed
    private static List<Object> executeCallbacksInParallelThreadStyle(List<Callback> callbacks,boolean throwAllExceptions,long timeout) throws Exception {
    	// One shared deadline means each join waits only for what is left of it, so the total wait
    	// stays near timeout however many callbacks run. Results are in callback order. A thread
    	// still running at the deadline contributes whatever its return value is then, normally
    	// null, and keeps running.
    	long timeUntilWeAreDone=System.currentTimeMillis()+timeout;
    	List<ParallelWorkerThread> launchedThreads=new ArrayList<ParallelWorkerThread>();
    	Vector<Exception> exceptions=new Vector<Exception>();
    	List retVal=new ArrayList();
    	int desiredPriority=Thread.currentThread().getPriority();
    	for (Callback curr:callbacks){
    		ParallelWorkerThread parallelWorkerThread=new ParallelWorkerThread(curr,exceptions);
    		parallelWorkerThread.setPriority(desiredPriority);
    		parallelWorkerThread.start();
    		launchedThreads.add(parallelWorkerThread);
    	}
    	for (ParallelWorkerThread curr:launchedThreads){
    		//never pass zero to join, which would wait forever
    		long howLongToWait=timeUntilWeAreDone-System.currentTimeMillis();
    		if (howLongToWait<=0)
    			howLongToWait=1;
			curr.join(howLongToWait);
			retVal.add(curr.getReturnValue());
    	}
    	processExceptions(throwAllExceptions, exceptions);
    	return retVal;
    }
    
    /**
     * One thread per callback. The NtapThreadSpecificInfo is created in the constructor, on the
     * launching thread, and applied to the worker at the start of run, before the callback
     * executes.
     */
    private static class ParallelWorkerThread extends Thread {
    	Callback callback;
    	Vector exceptions;
    	Object returnValue;
    	private NtapThreadSpecificInfo threadInfo;
    	
    	ParallelWorkerThread(Callback callback, Vector exceptions){
    		this.callback=callback;
    		this.exceptions=exceptions;
    		threadInfo=new NtapThreadSpecificInfo();
    	}
    	
    	public void run(){
    		threadInfo.applyToCurrentThread();
    		returnValue=executeInParallel(exceptions, callback);
    	}
    	
    	/**
    	 * Read by the launcher after join; null if the callback failed or hasn't returned yet.
    	 */
    	public Object getReturnValue(){return returnValue;}
    }
    
    /**
     * Common wrapper for every parallel callback: registers the call with the parallel-callbacks
     * WhatsHappeningMonitor under the callback's class name, then runs it. The requestor is
     * ZAPIStatsCounter's recorded key, or empty text when that key is empty. An exception is added
     * to the shared vector and null is returned, so one failing callback doesn't stop the others.
     * registerEndCall runs in finally, even when the callback or the start registration throws.
     */
    private static Object executeInParallel(Vector<Exception> exceptions,
			Callback callback) {
		try {
			String requestor = ""; 
			if ( !ZAPIStatsCounter.getInstance().getRecordedKey().isEmpty() ) {
				requestor = ZAPIStatsCounter.getInstance().getRecordedKey() +"";
			}
			WhatsHappeningMonitor.getMonitor("parallel-callbacks").setMaxAllowableSize(10000);
			WhatsHappeningMonitor.getMonitor("parallel-callbacks").registerStartCall(requestor, callback.getClass().getName());
			return callback.call();
		} catch (Exception e) {
			exceptions.add(e);
			return null;
		} finally {
			WhatsHappeningMonitor.getMonitor("parallel-callbacks").registerEndCall();
		}
    	
	}

	/**
	 * Uses a pool of 100 threads.
	 */
	public static List<Object> executeCallbacksInParallel(List<Callback> callbacks,boolean throwAllExceptions,long timeout) throws Exception {
    	return executeCallbacksInParallel(callbacks, throwAllExceptions,timeout,100);
    }

    /**
     * A positive timeout switches to one thread per callback. Otherwise a new fixed pool of
     * numberOfThreads runs every callback and is shut down at the end, which interrupts any task
     * still running. Results are gathered in completion order, not callback order.
     */
    public static List<Object> executeCallbacksInParallel(List<Callback> callbacks,boolean throwAllExceptions,long timeout, int numberOfThreads) throws Exception{    	
    	if (timeout>0)
    		return executeCallbacksInParallelThreadStyle(callbacks,throwAllExceptions,timeout);
    	long howLongUntilWeGottaBeDone=System.currentTimeMillis()+timeout;
    	List<Object> retVal=new ArrayList<Object>();
    	ExecutorService utilsPool = Executors.newFixedThreadPool(numberOfThreads, new VscThreadFactory("utilsPool")); 
    	CompletionService completionService= new ExecutorCompletionService(utilsPool);
    	//instead of deciding to stop at the first exception, try to do as much as you can
    	final Vector<Exception> exceptions=new Vector<Exception>();
    	for (final Callback callback:callbacks){
    	    // The task delegates to executeInParallel, so callback failures go into the shared
    	    // vector instead of its Future.
    	    completionService.submit(new NtapCallable<Object>() {
				@Override
				public Object callLocal() {
					return Utils.executeInParallel(exceptions, callback);	
				} 
    	    });    	    	
    	}
    	// Loops once per callback only to collect one completed task per pass; the loop variable
    	// itself is not used.
    	for (final Callback callback:callbacks){
    		try {
    			long howLongUntilWeDemandResult=howLongUntilWeGottaBeDone-System.currentTimeMillis();
    			// With timeout 0 the deadline has effectively passed, so each poll waits 1 ms. A
    			// poll that times out adds nothing, leaving the result list shorter than the
    			// callback list.
    			if (howLongUntilWeDemandResult<0)
    				howLongUntilWeDemandResult=1;
    			//no timeout: block until each result is ready
    			if (timeout<0)
    				retVal.add(completionService.take().get());
    			else {
    				Future future=completionService.poll(howLongUntilWeDemandResult,TimeUnit.MILLISECONDS);
    				if (future != null)
    					retVal.add(future.get());
    			}
    		} catch (Exception t){
    			// Catches interruption of take or poll and failures of get; they join the callback
    			// exceptions for processExceptions.
    			exceptions.add(t);
    		}
    	}
    	//make sure the pool cleans itself up
    	utilsPool.shutdownNow();
    	processExceptions(throwAllExceptions, exceptions);
    	return retVal;
    }

    /**
     * Does nothing when the vector is empty. Otherwise throws the first exception collected,
     * unless throwAllExceptions is set and there are several. In that case each is printed and a
     * single Exception carrying all their toString texts is thrown; two failures give a message
     * starting "Parallel callbacks - saw 2 exceptions:".
     */
    private static void processExceptions(boolean throwAllExceptions,
			Vector<Exception> exceptions) throws Exception {
		if (exceptions.size()>0){
			if (throwAllExceptions && exceptions.size()>1){
				StringBuffer allExceptions=new StringBuffer("Parallel callbacks - saw "+exceptions.size()+" exceptions:  ");
				for (Exception e:exceptions){
					allExceptions.append(e.toString()+"\n");
					e.printStackTrace();
				}
				throw new Exception(allExceptions.toString());
			} else
				throw exceptions.get(0);
		}
	}

	
	/**
	 * Names threads after the pool. The static poolIndex gives each factory a new number, while
	 * threadName is fixed at construction. Every thread from one factory therefore carries the
	 * same name, "utilsPool-1-thread-1" for the first factory.
	 */
	public static class VscThreadFactory implements ThreadFactory {
	    private static final AtomicInteger poolIndex = new AtomicInteger(1);
	    private final ThreadGroup group;
	    private final AtomicInteger threadIndex = new AtomicInteger(1);
	    private final String threadName;

	    public VscThreadFactory(String poolName) {
	        SecurityManager s = System.getSecurityManager();
	        // Threads go into the security manager's group when one is installed, else the
	        // constructing thread's group.
	        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
	        this.threadName = poolName+"-"+poolIndex.getAndIncrement()+"-thread-"+threadIndex.getAndIncrement();
	    }

	    public Thread newThread(Runnable r) {
	        // Stack size 0 leaves the JVM default; threads are made non-daemon and take the
	        // priority of the thread that requests them.
	        Thread t = new Thread(group, r, this.threadName , 0);
	        if (t.isDaemon()) {
	            t.setDaemon(false);
	        }
	        t.setPriority(Thread.currentThread().getPriority());
	        return t;
	    }
	}
	
	/**
	 * Appends each element followed by the delimiter, then cuts one trailing delimiter: ["a","b"]
	 * with "," builds "a,b," and returns "a,b". An empty collection, or a null collection or
	 * delimiter, gives "", and null elements appear as "null".
	 */
	public static String join(Collection<String> value, String delimiter){
		StringBuffer retVal=new StringBuffer();
		if (value!=null && delimiter!=null){
			for (String s:value){
				retVal.append(s);
				retVal.append(delimiter);
			}
			if (retVal.length()>=delimiter.length())
				retVal.setLength(retVal.length()-delimiter.length());
			return retVal.toString();
		} else
			return retVal.toString();
	}
	
	/**
	 * Creates a new SimpleDateFormat per call because its instances are not thread-safe. The
	 * pattern has two-digit years and 24-hour time, and null becomes "<Empty>".
	 */
	public static String formatDate(Date d){
		if (d==null)
			return "<Empty>";
		SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		return sdf.format(d);
	}
	
	/**
	 * Adds longValue of each element, so fractions are truncated; a null collection gives 0.
	 */
	public static long sumCollection(Collection<? extends Number> collection){
		if (collection==null)
			return 0;
		long accumulator=0;
		for (Number number:collection)
			accumulator+=number.longValue();
		return accumulator;
	}
	
	/**
	 * Any failure, including a missing file, yields an empty list, which looks the same as an
	 * empty file.
	 */
	public static List<String> getLinesSafe(String filename) throws Exception {
		try {
			return getLines(filename);
		} catch (Throwable t){
			return new ArrayList<String>();
		}
	}

	/**
	 * Reads with the platform default charset; line terminators are stripped from each entry.
	 */
	public static List<String> getLines(String filename) throws Exception{
		List<String> retVal=new ArrayList<String>();
		FileReader fr=new FileReader(filename);
		BufferedReader br=new BufferedReader(fr);
		String line=null;
		while ((line=br.readLine())!=null){
			retVal.add(line);
		}
		br.close();
		fr.close();
		return retVal;
	}
	
	/**
	 * Copies into a list and uses the collection form; a null array gives "".
	 */
	public static String join(String[] value, String delimiter) {
		if (value != null) {
			List<String> vals = new ArrayList<>();
			for (String val : value) {
				vals.add(val);
			}
			return join(vals,delimiter);
		} else {
			return "";
		}
	}
	
	/**
	 * Null entries add nothing to the total but still count in the divisor, and the mean is
	 * rounded: [1, 2] gives 2, and [4, null] gives 2. An empty list divides 0.0 by 0.0, and
	 * Math.round of that NaN is 0.
	 */
	public static long average(List<? extends Number> values){
		long total=0;
		if (values!=null)
		{
			for (Number curr:values){
				if (curr!=null)	total+=curr.longValue();
			}
			double d = (double)total/(double)values.size();
			return Math.round(d);
		} else return 0;
	}
	
	/**
	 * Takes the element at size/2 of a sorted copy, so for even sizes the upper middle wins: [4,
	 * 1, 3, 2] sorts to [1, 2, 3, 4] and gives 3. Null or empty input gives 0.
	 */
	public static long median(List<? extends Number> values) {
		if (!isReal(values))
			return 0; 
		List<? extends Number> sorted=getSortedList(values);
		Number n=sorted.get(sorted.size()/2);
		if (n!=null) return n.longValue(); else return 0;
	}
	
	/**
	 * Ensures exactly one trailing platform separator is present; null passes through.
	 */
	public static String addFS(String pathPossiblyWithFileSeparator) {
		if (pathPossiblyWithFileSeparator != null && !pathPossiblyWithFileSeparator.endsWith(File.separator)) {
			pathPossiblyWithFileSeparator = pathPossiblyWithFileSeparator + File.separator;
		}
		return pathPossiblyWithFileSeparator;
	}
	
	/**
	 * Concatenates the parts, gives each one a trailing separator and skips nulls: on a system
	 * whose separator is '/', ("a", "b/") gives "a/b/". No arguments give "".
	 */
	public static String addFS2(String ... pathsPossiblyWithFileSeparator) {
		String temp= "";
		for (String pathPossiblyWithFileSeparator : pathsPossiblyWithFileSeparator) {
			if (pathPossiblyWithFileSeparator != null && !pathPossiblyWithFileSeparator.endsWith(File.separator)) {
				pathPossiblyWithFileSeparator = pathPossiblyWithFileSeparator + File.separator;
			}
			if (pathPossiblyWithFileSeparator != null) {
				temp = temp + pathPossiblyWithFileSeparator;
			}
		}
		return temp;
	}

	/**
	 * End is exclusive, and both bounds are clamped: start below 0 becomes 0, and an end past the
	 * array becomes its length. Example: {1,2,3,4} with 1 and 10 gives {2,3,4}; an empty or
	 * inverted range gives an empty array, and a null array gives null.
	 */
	public static int[] subArray(int[] array, int start, int end) {
		if (array == null) {
			return null;
		}

		if (start < 0) {
			start = 0;
		}
		if (end > array.length) {
			end = array.length;
		}
		int subSize = end-start;
		if (subSize <= 0) {
			return new int[0];
		}
		int[] subArray = new int[subSize];
		System.arraycopy(array, start, subArray, 0, subSize);
		return subArray;
	}
	
	/**
	 * Returns the first array's elements followed by the second's; a null argument throws
	 * NullPointerException naming which one.
	 */
	public static int[] addAll(int[] array1, int[] array2) {
		if (array1 == null) {
			throw new NullPointerException("First array was null.");
		}
		if (array2 == null) {
			throw new NullPointerException("Second array was null.");
		}
		
		int[] returnMe = new int[array1.length + array2.length];

		System.arraycopy(array1,0, returnMe, 0, array1.length);
		System.arraycopy(array2,0, returnMe, array1.length, array2.length);

		return returnMe;
	}

	/**
	 * Parses the string as consecutive two-character hexadecimal pairs: "0aff" gives {10, 255}. An
	 * odd final character is ignored, and a non-hex pair throws NumberFormatException.
	 */
	public static int[] getBytes(String data) {
		int[] bytes = new int[data.length()/2];
		
		for ( int i = 0, j = 0; i < data.length() / 2; i++, j += 2) {
			bytes[i] = Integer.parseInt(data.substring(j, j + 2), 16);
		}
		return bytes;
	}

	/**
	 * Returns a mask covering the low length bytes: 3 gives 0xFFFFFF, and 8 sets all 64 bits,
	 * which as a signed long is -1. Lengths outside 1 to 8 throw IllegalArgumentException.
	 */
	public static long getMask(int length) {
		switch(length) {
		case 1: {
			return 0xFF;
		}
		case 2: {
			return 0xFFFF;
		}
		case 3: {
			return 0xFFFFFF;
		}
		case 4: {
			return 0xFFFFFFFFL;
		}
		case 5: {
			return 0xFFFFFFFFFFL;
		}
		case 6: {
			return 0xFFFFFFFFFFFFL;
		}
		case 7: {
			return 0xFFFFFFFFFFFFFFL;
		}
		case 8: {
			return 0xFFFFFFFFFFFFFFFFL;
		}
		default:
			throw new IllegalArgumentException("Don't do this!");
		}
	}

	/**
	 * Takes the low 8 bits of each int as a byte in little-endian order and reads the first eight
	 * as a long; fewer than eight inputs leave the high bytes zero. Example: {0x01, 0x02} gives
	 * 0x0201, which is 513. Entries past the eighth are written but not read.
	 */
	public static long getLong(int[] input) {
		int size = input.length > 7 ? input.length : 8;
		ByteBuffer bb = ByteBuffer.allocate(size );
		bb.order(ByteOrder.LITTLE_ENDIAN);
		for(int index = 0 ; index < input.length ; ++index) {
			bb.put((byte)input[index]);
		}
	    return bb.getLong(0);
	}

	/**
	 * Keeps the low 8 bits of each int and decodes them with the platform default charset.
	 */
	public static String getStringValue(int[] data) {
		byte[] bytes = new byte[data.length];
		for ( int i = 0; i < data.length; i++) {
			bytes[i] = (byte) data[i];
		}
		return new String(bytes);
	}
	
	/**
	 * Snapshots all live threads with Thread.getAllStackTraces and writes a header line for each
	 * thread followed by one frame per line, in the map's iteration order.
	 */
	public static String dumpStackTraceForAllThreads(){
		StringBuffer retVal=new StringBuffer();
		retVal.append("Full thread dump:");
		Map<Thread,StackTraceElement[]> stacks=Thread.getAllStackTraces();
		if (stacks!=null){
			for (Thread curr:stacks.keySet()){
				retVal.append("\n\n\nStack for "+curr+"\n");
				StackTraceElement[] ste=stacks.get(curr);
				if (ste!=null){
					for (int i=0;i<ste.length;i++){
						retVal.append(ste[i]+"\n");
					}
				}
			}
		}
		return retVal.toString();
	}
	
	/**
	 * Given a string like kb,mb,gb,tb,pb, return a long indicating how many bytes that
	 * represents.
	 */
	public static Long spaceStringToBytes(String space){ 
		// Matches case-insensitively in powers of 1024, so "MB" gives 1,048,576. Any other unit
		// gives 0, and null throws NullPointerException.
		if (space.equalsIgnoreCase("kb"))
			return 1024l;
		if (space.equalsIgnoreCase("mb"))
			return 1024l * 1024l;
		if (space.equalsIgnoreCase("gb"))
			return 1024l * 1024l* 1024l;
		if (space.equalsIgnoreCase("tb"))
			return 1024l*1024l*1024l*1024l;
		if (space.equalsIgnoreCase("pb"))
			return 1024l*1024l*1024l*1024l*1024l;
		return 0l;
	}
	
	/**
	 * A file path is flexVolName/fileOrLunName with no leading slash; otherwise the name goes
	 * under /vol/, so ("v1", "l1", false) gives "/vol/v1/l1".
	 */
	public static String constructSfodOperationPath( String flexVolName, String fileOrLunName, boolean isFile) {
		String path ="";
		if ( isFile == true) {
			path = flexVolName+"/"+fileOrLunName ;
		} else {
			path = "/vol/"+flexVolName+"/"+fileOrLunName ;
		}
		return path;
	}
}
