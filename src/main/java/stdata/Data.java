/*
 * Holds a set of graphs keyed by ID together with a schema, and moves them between XML, Java
 * serialization and derived datasets. XML loading picks a SAX handler from the file's first line,
 * adds the parsed graphs here and precomputes their attributes. Serialized files hold the whole
 * ID-to-graph map, and class names are filtered on read. Bootstrap samples and permutation views
 * share this object's schema reference but get maps of their own, while permuteAttribute
 * rearranges attributes in place on the graphs held here.
 */
package stdata;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;

/**
 * Class for holding data. This consists of graphs and a schema.
 */
public class Data
{
	/**
	 * Graphs keyed by their getID() value; addGraph rejects a repeated key while addGraphNoChecks
	 * overwrites it.
	 */
	private ConcurrentHashMap<String, STGraphInterface> graphs;
	/**
	 * Shared by reference with datasets made by makeCopyForPermuting and createBootstrappedData;
	 * null after the no-argument constructor.
	 */
	private SchemaGraph schema;
	
	public Data()
	{
		graphs = new ConcurrentHashMap<String, STGraphInterface>();
		schema = null;
	}
	
	/**
	 * The schema file is parsed by SchemaGraph, so an IOException or SAXException from reading it
	 * propagates out of the constructor.
	 */
	public Data(String schemafile) throws IOException, SAXException
	{
		graphs = new ConcurrentHashMap<String, STGraphInterface>();
		schema = new SchemaGraph(schemafile);
	}
	
	/**
	 * Wraps each graph of this dataset in an STGraphView built from the attribute's name, isObject
	 * and itemType, and puts the views into a new Data that shares this schema object.
	 */
	public Data makeCopyForPermuting(SchemaAttribute attribute, boolean isObject, String itemType) throws DuplicateItemException
	{
		Data newData = new Data();
		newData.setSchema(getSchema());
		
		for (STGraphInterface graph : graphs.values())
		{
			// No duplicate check here: each view is stored under its own getID(), and a repeated
			// ID would replace the earlier view.
			newData.addGraphNoChecks(new STGraphView(graph, attribute.getName(), isObject, itemType));
		}
		
		return newData;
	}
	
	/**
	 * @return the schema
	 */
	public SchemaGraph getSchema()
	{
		return schema;
	}

	/**
	 * @param schema the schema to set
	 */
	public void setSchema(SchemaGraph schema)
	{
		this.schema = schema;
	}

	/**
	 * Writes next to the XML file with the extension swapped, e.g. "run/g.xml" becomes
	 * "run/g.obj". The text before the last "xml", minus the one character preceding it, is kept,
	 * so a folder named like "xml/" does not move the copy.
	 */
	public void loadGraphsFromXMLAndSaveSerialized(String graphfile) throws SAXException, IOException, DuplicateItemException
	{
		Data data = loadGraphsFromXML(graphfile);
		// With no "xml" in the name, lastIndexOf gives -1 and substring(0, -2) throws
		// StringIndexOutOfBoundsException before anything is saved.
		int xmlIndex = graphfile.lastIndexOf("xml");
		String prefix = graphfile.substring(0, xmlIndex - 1);
		String serializedName = prefix + ".obj";
		// loadGraphsFromXML also adds the same graphs to this object, but only the returned
		// dataset's map is written.
		data.saveGraphsToSerializedFile(serializedName);
	}

	/**
	 * Returns the file's first line for format detection, or null after printing a stack trace
	 * when the file cannot be opened.
	 */
	public String getGraphFirstLine(String graphFile)
	{
		File file=new File(graphFile);

		Scanner scan;
		String firstLine = null;
    	try
		{
			scan = new Scanner(file);
	    	firstLine = scan.nextLine();
	    	scan.close();
		} 
    	catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
    	
    	return firstLine;
		
	}

	/**
	 * Parses the file into a new Data through the chosen handler, which is built with this
	 * object's schema, then adds each parsed graph to this dataset as well and returns the new
	 * one.
	 */
	public Data loadGraphsFromXML(String graphfile) throws SAXException, IOException, DuplicateItemException
	{
		XMLReader xr = XMLReaderFactory.createXMLReader();
		// Do not resolve external entities in graph files
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		
		String firstLine = getGraphFirstLine(graphfile);
		System.out.println(firstLine);
		Data data;
		
		// The first line of the file selects the format; only files whose header names
		// readable3D.v01 use the 3D handler. A file that cannot be opened has no first line and
		// fails with FileNotFoundException when the handler below opens it.
		if (firstLine != null && firstLine.contains("readable3D.v01"))
		{
			// Create handler
			GraphHandlerReadable3D handler = new GraphHandlerReadable3D(schema);
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);

	    	try (FileReader r = new FileReader(graphfile))
	    	{
	    		xr.parse(new InputSource(r));
	    	}
	    	data = handler.getData();
		}
		else
		{
			// Create handler
			GraphHandler handler = new GraphHandler(schema);
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);

	    	try (FileReader r = new FileReader(graphfile))
	    	{
	    		xr.parse(new InputSource(r));
	    	}
	    	data = handler.getData();
		}

		
    	// Each graph gets pushTimestepInformationDown before precomputeAttributes, the same order
    	// precomputeAttributesOnAllGraphs uses; an ID already present here stops the loop with
    	// DuplicateItemException, and graphs added before it stay.
    	for (STGraphInterface graph : data.getGraphs())
    	{
			graph.pushTimestepInformationDown();
    		addGraph(graph);
    		System.out.println("Precomputing attributes on graph " + graph);
        	graph.precomputeAttributes();
    	}
    	
    	return data;
	}

	/**
	 * Adds a graph into this dataset
	 */
	public void addGraph(STGraphInterface graph) throws DuplicateItemException
	{
		// Throws DuplicateItemException and leaves the map unchanged when the ID is already
		// present.
		if(graphs.containsKey(graph.getID()))
		{
			throw new DuplicateItemException("Duplicate graph id + (" + graph.getID() + ")");
		}
		
		graphs.put(graph.getID(), graph);
	}

	/**
	 * Adds a graph into this dataset
	 */
	public void addGraphNoChecks(STGraphInterface graph)
	{
		graphs.put(graph.getID(), graph);
	}

	/**
	 * Returns a new list on each call, so callers may change it without touching the map; its
	 * order follows ConcurrentHashMap iteration, which is not sorted by ID.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<STGraphInterface> getGraphs()
	{
		return new ArrayList<STGraphInterface>(graphs.values());
	}
	
	public STGraphInterface getGraphByID(String id)
	{
		// Null when no graph has this ID.
		return graphs.get(id);
	}

	/**
	 * Load a dataset in binary format
	 */
	@SuppressWarnings("unchecked")
	public void loadGraphsFromSerializedFile(String fileName) throws IOException, ClassNotFoundException, DuplicateItemException
	{
		FileInputStream fileInputStream = new FileInputStream(fileName);
		// resolveClass is overridden so each class named in the stream is checked with
		// isGraphClassName before it is loaded; any other class aborts the read with
		// InvalidClassException.
		ObjectInputStream objectInputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream, 1024*1024))
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				if (!isGraphClassName(desc.getName()))
				{
					throw new InvalidClassException(desc.getName(), "Unexpected class in graph file");
				}
				return super.resolveClass(desc);
			}
		};
		// The file must hold one ConcurrentHashMap as written by saveGraphsToSerializedFile; any
		// other top-level type fails this cast with ClassCastException.
		ConcurrentHashMap<String, STGraphInterface> newGraphs = (ConcurrentHashMap<String, STGraphInterface>) objectInputStream.readObject(); 
		objectInputStream.close();	

		// Graphs go through addGraph, so an ID already in this dataset throws
		// DuplicateItemException, and graphs from the file added before it stay.
		for (STGraphInterface graph : newGraphs.values())
		{
			addGraph(graph);
		}
		
	}


	/**
	 * Accepts a class name when it, or an array's element class, lies under stdata., java.util.,
	 * java.lang. or java.math.; arrays of primitives pass outright. Example:
	 * "[[Ljava.lang.String;" loses both brackets, then L and ;, leaving java.lang.String, which
	 * passes; "[I" leaves "I", one character, and passes.
	 */
	private static boolean isGraphClassName(String name)
	{
		String element = name;
		boolean isArray = false;
		while (element.startsWith("["))
		{
			element = element.substring(1);
			isArray = true;
		}
		if (isArray)
		{
			if (element.length() == 1)
			{
				return true;
			}
			// Object array names wrap the element class as L...; so it is unwrapped before the
			// prefix test.
			if (element.startsWith("L") && element.endsWith(";"))
			{
				element = element.substring(1, element.length() - 1);
			}
		}
		return element.startsWith("stdata.")
				|| element.startsWith("java.util.")
				|| element.startsWith("java.lang.")
				|| element.startsWith("java.math.");
	}

	public void saveGraphsToSerializedFile(String fileName) throws IOException
	{
		FileOutputStream fileOutputStream = new FileOutputStream(fileName);
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(fileOutputStream, 1024*64));
		// Writes the whole map as one object, the form loadGraphsFromSerializedFile reads back;
		// every graph and everything it references must be serializable.
		objectOutputStream.writeObject(graphs); 
		objectOutputStream.close();
		
	}
	
	/**
	 * Returns true only when every graph already had its attributes precomputed, or the dataset is
	 * empty; any graph not yet done gets pushTimestepInformationDown and precomputeAttributes, in
	 * that order, and makes the result false.
	 */
	public boolean precomputeAttributesOnAllGraphs()
	{
		boolean precomputed = true;
		
    	for (STGraphInterface graph : getGraphs())
    	{
    		if (!graph.areAttributesPrecomputed())
    		{
    			graph.pushTimestepInformationDown();
	    		graph.precomputeAttributes();
	    		precomputed = false;
    		}
    	}
    	
		return precomputed;

	}
	
	public void pushTimestepInformationDownOnAllGraphs()
	{
    	for (STGraphInterface graph : getGraphs())
    	{
			graph.pushTimestepInformationDown();
    	}
	}

	/**
	 * Creates a new dataset in which we sample with replacement from this dataset
	 */
	public Data createBootstrappedData(Random random)
	{
		// Draws as many graphs as this dataset holds, each uniformly and independently, so a graph
		// may appear several times or not at all; an empty dataset yields an empty copy without
		// calling nextInt(0).
		Data newData = new Data();
		newData.setSchema(getSchema());
		
		// This local list shadows the graphs field; random indexes refer to its snapshot order.
		ArrayList<STGraphInterface> graphs = getGraphs();
		
		for (int i = 0; i < graphs.size(); i++)
		{
			int randIndex = random.nextInt(graphs.size());
			STGraphInterface graph = graphs.get(randIndex);
			
			boolean success = false;
			// Each draw becomes a new STGraph copied from the chosen graph under a random integer
			// ID, so repeated draws of one graph get distinct keys.
			STGraph newGraph = new STGraph(graph, Integer.toString(random.nextInt()));

			// A clash with an ID already used throws DuplicateItemException, and the loop retries
			// with a fresh random ID until addGraph accepts one.
			while (success == false)
			{
				
				try 
				{
					newData.addGraph(newGraph);
					success = true;
				} 
				catch (DuplicateItemException e)
				{
					newGraph = new STGraph(graph, Integer.toString(random.nextInt()));
					success = false; 
					
				}
			}
		}
		
		return newData;
	}

	/**
	 * Detaches the attribute from every matching item and shuffles the values within groups of
	 * equal length. Each item whose attribute had length T then receives one of the attributes of
	 * length T.
	 */
	public void permuteAttribute(SchemaAttribute attribute, boolean isObject, String itemType, Random random)
	{
    	// For each length, one item and one attribute are added per matching item, so the two
    	// lists always have equal size. Example: items A, B, C with length-4 attributes a, b, c
    	// give allItems {4:[A,B,C]} and allAttributes {4:[a,b,c]}; after a shuffle to [c,a,b], A
    	// gets c, B gets a and C gets b.
    	HashMap<Integer, ArrayList<STItem>> allItems = new HashMap<Integer, ArrayList<STItem>>();
    	HashMap<Integer, ArrayList<STAttribute>> allAttributes = new HashMap<Integer, ArrayList<STAttribute>>();
		
    	for (STGraphInterface graph : graphs.values())
    	{
    		// A null item list is skipped.
    		ArrayList<? extends STItem> items = graph.getItemsByType(isObject, itemType);
    		
    		if (items != null)
    		{
	    		for (STItem item : items)
	    		{
	    			STAttribute attr = item.getAttributeByName(attribute.getName());
	    			
	    			// Items lacking the attribute are left out of both maps and keep their other
	    			// attributes as they are.
	    			if (attr != null)
	    			{
	    				// Items and attributes are both grouped by the attribute's length, so both
	    				// maps share keys.
	    				int itemTime = attr.getLength();
	    				
	    				ArrayList<STItem> timeItems;
	    				if (allItems.containsKey(itemTime))
	    				{
	    					timeItems = allItems.get(itemTime);
	    				}
	    				else
	    				{
	    					timeItems = new ArrayList<STItem>();
	    					allItems.put(itemTime, timeItems);
	    				}
	    				
	    				timeItems.add(item);
	    				
	    				int attrTime = attr.getLength();
	    				
	    				ArrayList<STAttribute> attrList;
	    				if (allAttributes.containsKey(attrTime))
	    				{
	    					attrList = allAttributes.get(attrTime);
	    				}
	    				else
	    				{
	    					attrList = new ArrayList<STAttribute>();
	    					allAttributes.put(attrTime, attrList);
	    				}
	    				
	    				attrList.add(attr);
	    				
	    				// The attribute is detached now, and the loop below gives each collected
	    				// item one attribute back.
	    				item.removeAttribute(attr);
	    			}
	    		}
    		}
    	}
    	
    	for (Integer attrTime : allAttributes.keySet())
    	{
    		// Shuffling only within a length group keeps each attribute with an item whose
    		// attribute had the same length.
    		Collections.shuffle(allAttributes.get(attrTime), random);
    	}
		
    	for (Integer itemTime : allItems.keySet())
    	{    		
    		ArrayList<STAttribute> attrList = allAttributes.get(itemTime);
    		
    		int attrIndex = 0;
    		
    		for (STItem item : allItems.get(itemTime))
    		{
  	    		try
				{
					// attrIndex walks the shuffled list in step with the item list; equal group
					// sizes keep it in range.
					item.addAttribute(attrList.get(attrIndex));
					++attrIndex;
				} 
  	    		catch (GraphValidationException e)
				{
  	    			System.err.println("This should never be called as we are now only replacing with correctly timed attributes.");
  	    			e.printStackTrace();
				}
    		}
    	}
	}
}
