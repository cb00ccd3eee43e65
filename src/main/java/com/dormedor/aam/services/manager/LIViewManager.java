package com.dormedor.aam.services.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.widget.ImageView;

import com.dormedor.aam.LIApplication;
import com.dormedor.aam.activity.LIComposedViewActivity.CompositionStyle;
import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.activity.LIMainActivity;
import com.dormedor.aam.activity.LIViewActivity;
import com.dormedor.aam.model.config.LIConfig;
import com.dormedor.aam.model.config.LIViewDefinition;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class LIViewManager {
	private static final String CLASSTAG = LIViewManager.class.getSimpleName();
	
	
	/**
	 * Devuelve el Intent asociado a la vista principal de la aplicaci√≥n
	 * @param context
	 * @return
	 */
	public static Intent getMainActivityView(Context context){
		Intent intent = null;
		LIConfig config = ((LIApplication)context.getApplicationContext()).getConfig();
		//Vemos si existe una vista con el patron 'main'
		String mainViewName = config.getMainView(context);
		// When a main view name is configured but has no definition, getView returns null.
		if (LIUtils.hasValue(mainViewName)){
			intent = LIViewManager.getView(context, mainViewName, config);
		}else{
			//Usar el MainActivity por defecto.
			//La orientacion se coloca a nivel de activity en el AndroidManifest
			//El nombre de la clase a ejecutar
			String mainActivityClass = config.getActivityMainViewClass();
			//Obtener el modo de visualizacion a utilizar 
			String screenOrientation = config.getDefaultViewDefinition().getAttribute("screenOrientation");
			intent = getActivityClass(context,mainActivityClass,LIMainActivity.class.getName(),screenOrientation);
		}
		return intent;
	}
	
	
	/**
	 * Devuelve un Intent que se debe utilizar para invocar una LIViewActivity.
	 * @param context
	 * @param viewName
	 * @return
	 */
	public static Intent getView(Context context, String viewName){
		LIConfig config = ((LIApplication)context.getApplicationContext()).getConfig();
		return getView(context,viewName,config);
	}

	/**
	 * Devuelve un Intent que se debe utilizar para invocar una LIViewActivity. 
	 * @param context
	 * @param viewName
	 * @return
	 */
	public static Intent getView(Context context, String viewName, LIConfig config ){
		String activityClass = config.getActivityViewClass();
		return getCustomActivityView(context,viewName,activityClass,config);
	}
	
	
	/**
	 * Devuelve el Intent asociado a la vista indicada. La informacion de configuracion se obtiene del objeto LIApplication.
	 * @param context
	 * @param viewName 
	 * @param activityClass
	 * @return
	 */
	public static Intent getCustomActivityView(Context context, String viewName, String activityClass){
		LIConfig config = ((LIApplication)context.getApplicationContext()).getConfig();
		return getCustomActivityView(context,viewName,activityClass, config);
	}
	
	/**
	 * Devuelve el Intent asociado a la vista indicada.
	 * @param context
	 * @param viewName
	 * @param activityClass 
	 * @param config Informacion de configuracion
	 * @return
	 */
	public static Intent getCustomActivityView(Context context, String viewName, String activityClass, LIConfig config){
		Intent intent = null;
		//Obtener la definicion de vista
		LIViewDefinition viewDefinition = config.getViewDefinition(viewName);
		// With no view definition under viewName, this returns null, so callers must check before
		// starting an activity.
		if (LIUtils.hasValue(viewDefinition)){
			//La orientacion se coloca a nivel de view en el AndroidManifest
			//Obtenr el modo de visualizacion a utilizar
			//Obtener la orientacion por defecto
			String defaultScreenOrientation = config.getDefaultViewDefinition().getAttribute("screenOrientation");
			String screenOrientation = viewDefinition.getAttribute("screenOrientation");
			// Only a missing (null) attribute falls back to the default orientation. An empty
			// value is kept and ends up as the unspecified category.
			if (screenOrientation==null) 
				screenOrientation = defaultScreenOrientation;
			//Crear un intent utilizando el nombre de la clase a ejecutar
			intent = LIViewManager.getActivityClass(context,activityClass,LIViewActivity.class.getName(),screenOrientation);
			//Indicar la definicion de la vista
			intent.putExtra(LIFragment.VIEW_DEFINITION, viewDefinition);
		}
		return intent;
	}
	
	
	/**
	 * Devuelve el intent correspondienta la actividad con nombre <code>activityClassName</code> y el modo de visualizacion <code>screenOrientation</code>
	 * @param context Conexto
	 * @param activityClassName Nombre de la clase a ejecutar
	 * @param defaultClassName Nombre completo de la clase por defecto
	 * @param screenOrientation Modo de visualizacion
	 * @return
	 */
	public static Intent getActivityClass(Context context, String activityClassName, String defaultClassName, String screenOrientation){
		//Crear un intent utilizando el nombre de la clase a ejecutar
		Intent intent = new Intent();
		// When both names are empty, no action is set and only the orientation category is added.
		if (LIUtils.hasValue(activityClassName) || LIUtils.hasValue(defaultClassName)){
			// A configured name that does not contain the package is appended directly to the
			// package name. It must therefore start with '.', for example ".activity.X".
			if (LIUtils.hasValue(activityClassName) && !activityClassName.contains(context.getPackageName())){
				activityClassName = context.getPackageName().concat(activityClassName);
			}
			// The class name is used as the intent action rather than as an explicit component.
			// Resolution relies on an intent filter that declares that action. If the class is
			// missing, the default class name is used as the action instead.
			if (LIUtils.hasValue(activityClassName) && LIUtils.classExists(activityClassName)){
				intent.setAction(activityClassName);
			}else{
				if (LIUtils.hasValue(defaultClassName)){
					intent.setAction(defaultClassName);
				}
			}
		}
			
			//Indicar el modo de visualizacion mediante una categoria
		if (LIUtils.hasValue(screenOrientation) && screenOrientation.equals("landscape")){
			intent.addCategory(context.getPackageName()+".category.landscape");
		}else if (LIUtils.hasValue(screenOrientation) && screenOrientation.equals("landscape_fullscreen")){
			intent.addCategory(context.getPackageName()+".category.landscapefullscreen");
		}else if (LIUtils.hasValue(screenOrientation) && screenOrientation.equals("portrait")){
			intent.addCategory(context.getPackageName()+".category.portrait");
		}else if (LIUtils.hasValue(screenOrientation) && screenOrientation.equals("nochange")){
			intent.addCategory(context.getPackageName()+".category.nochange");
		}else{
			intent.addCategory(context.getPackageName()+".category.unspecified");
		}
		return intent;
		
	}
	

	
	
	/**
	 * Asignar los valores a la vista a partir de la vista a modificar.
	 * @param view
	 * @param viewDefinition
	 */
	public static void populateView(Object view, LIViewDefinition viewDefinition ){
		if (viewDefinition!=null){
			Context context = null;
			//Obtener el contexto
			if (view instanceof Activity){
				context = (Activity)view;
			}	
			if (view instanceof Fragment){
				context = ((Fragment)view).getActivity();
			}
			
			//Obtener todos los atributos de configuracion
			//Primero, los de vista por defecto
			//Segundo, los especificos de la vista. Sobreescribe a los de vista por defecto.
			Map<String,String> attributes = new LinkedHashMap<String, String>();
			// The view must be an Activity or a support Fragment that is attached to an Activity.
			// Otherwise the context stays null and this lookup throws a NullPointerException.
			for (Map.Entry<String, String> entry : ((LIApplication)context.getApplicationContext()).getConfig().getDefaultViewDefinition().getAttributes().entrySet()) {
				attributes.put(entry.getKey(),entry.getValue());
			}
			// Defaults are copied first, so a view-specific attribute with the same key replaces
			// the default value.
			attributes.putAll(viewDefinition.getAttributes());
			
			Map<String,String> attributesToUse = new HashMap<String, String>();

			//Buscar todos los valores que no contengan un '-'
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				if (!entry.getKey().contains("-")){
					Log.d(CLASSTAG,"key: " + entry.getKey() + " value: " + entry.getValue());
					attributesToUse.put(entry.getKey(),entry.getValue());
				}
			}
			
			
			//Buscar todos los valores que contengan un '-'. Reemplazar por el origen correspondiente y colocar en la lista final
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				String key = entry.getKey();
					if (key.contains("-")){
						key = LIUtils.handleKey(context,key);
						if (!key.contains("-")){
							Log.d(CLASSTAG,"Okey: " + entry.getKey() + " key: " + key + " value: " + entry.getValue());
							attributesToUse.put(key,entry.getValue());
						}
					}
			}


			//Actualizar los atributos
			for (Map.Entry<String, String> entry : attributesToUse.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				//Modificar si el valor es distinto de null
				if (LIUtils.hasValueOr0(value)){
					//Nombres de los metodos set, get e is de la propiedad
					String setMethod = "set" + LIUtils.capitalize(key);
					String getMethod = "get" + LIUtils.capitalize(key);
					String isMethod = "is" + LIUtils.capitalize(key);
					//Obtener el metodo
					Method method = getMethod(view, getMethod);
					if (method==null) method = getMethod(view, isMethod);
					if (method!=null){
						Class<?> returnType = method.getReturnType();
						updateView(context, view,setMethod,value,returnType);
						Log.d(CLASSTAG,"updateView: " + view + " - " + setMethod + " - " + value);
					}
				}
			}
		}
	}

	
	
	
	/**
	 * Hace un reflection<code>method</code> sobre <code>view</code> 
	 * @param view
	 * @param method
	 * @return
	 */
	public static Method getMethod(Object view, String method){
		Method rdo = null;
		try{
			// Class.getMethod only finds public methods, including inherited ones, and here only
			// the no-argument overload.
			rdo = view.getClass().getMethod(method);
		}catch(NoSuchMethodException nsme){
			rdo = null;
		}
		
		return rdo;
	}



	
	
	
	
	/**
	 * Actualiza la vista <code>view</code> colocando el valor <code>value</code> usando el metodo <code>method</code>
	 * @param view Vista a actualizar
	 * @param method Metodo set a utilizar 
	 * @param value Valor a colocar 
	 * @param returnType Clase del valor 
	 */
	@SuppressWarnings("rawtypes")
	private static void updateView(Context context, Object view, String method,String value,Class<?> returnType){
		List<Class<?>> types = new ArrayList<Class<?>>();
		List<Object> values = new ArrayList<Object>();
		
		types.add(returnType);
		
		if (CharSequence.class.getName().equals(returnType.getName())){
			values.add(value);
		}
		
		if (String.class.getName().equals(returnType.getName())){
			values.add(value);
		}

		if (Color.class.getName().equals(returnType.getName())){
			// "clear" in any case maps to 0, which is transparent. Other values go to
			// Color.parseColor, which throws on names and formats it does not know.
			if("clear".equalsIgnoreCase(value)){
				values.add(Color.TRANSPARENT);
			}else{
				values.add(Color.parseColor(value));
			}
		}
		
			
		if (int.class.getName().equals(returnType.getName())){
			// Prefixes are tested in this order, and the suffix is matched with endsWith. An
			// unrecognised suffix keeps the initial value: 0 for linkBehaviour, show_style and
			// style, and LEFT for gravity.
			if (value.startsWith("linkBehaviour.")){
				int modoBehaviour = 0;
				if (value.endsWith("self")){
					modoBehaviour = 1;
				}else if (value.endsWith("blank")){
					modoBehaviour = 2;
				}else if (value.endsWith("browser")){
					modoBehaviour = 0;
				}
				values.add(modoBehaviour);
			}else if (value.startsWith("show_style.")){
				int presentStyle = 0;
				if (value.endsWith("navigationPush")){
					presentStyle = 0;
				}else if (value.endsWith("navigationPushUnanimated")){
					presentStyle = 1;
				}else if (value.endsWith("modal")){
					presentStyle = 2;
				}else if (value.endsWith("composedList")){
					presentStyle = 3;
				}
				values.add(presentStyle);
			}else if (value.startsWith("style.")){
				int modoStyle = 0;
				if (value.endsWith("bold")){
					modoStyle = Typeface.BOLD;
				}else if (value.endsWith("normal")){
					modoStyle = Typeface.NORMAL;
				}else if (value.endsWith("bold_italic")){
					modoStyle = Typeface.BOLD_ITALIC;
				}else if (value.endsWith("italic")){
					modoStyle = Typeface.ITALIC;
				}
				values.add(modoStyle);
			}else if (value.startsWith("gravity.")){
				int gravity = Gravity.LEFT;
				if (value.endsWith("left")){
					gravity = Gravity.LEFT;
				}else if (value.endsWith("center")){
					gravity = Gravity.CENTER;
				}else if (value.endsWith("right")){
					gravity = Gravity.RIGHT;
				}
				values.add(gravity);
			}else if (value.startsWith("#")){
				if(value.endsWith("clear")){
					values.add(Color.TRANSPARENT);
				}else{
					values.add(Color.parseColor(value));
				}
			}else if (value.startsWith("resourceId:")){
				//Podemos utilizar:
				//resourceId:drawable.nombrefichero
				//resourceId:nombrefichero
				//Obtener el identificador a partir del nombre con extension
				String fileName = value; 
				if (fileName.contains(".")){
					// The prefix and the last extension are cut off, so "resourceId:logo.png"
					// becomes "logo". A value with no '.' is passed on whole, prefix included.
					fileName = fileName.substring(fileName.indexOf(":")+1,fileName.lastIndexOf("."));
				}
				int resourceId = LIUtils.getResourceID(context,fileName,LIUtils.LIResourceType.DRAWABLE);
				values.add(resourceId);
			}else if (value.startsWith("imageId:")){
				//Podemos utilizar:
				//imageId:drawable.nombrefichero
				//imageId:nombrefichero
				//Obtener el identificador a partir del nombre con extension
				String fileName = value;
				if (fileName.contains(".")){
					fileName = fileName.substring(fileName.indexOf(":")+1,fileName.lastIndexOf("."));
				}
				int resourceId = LIUtils.getResourceID(context,fileName,LIUtils.LIResourceType.DRAWABLE);
				values.add(resourceId);
			}else if (value.startsWith("animId:")){
				//Podemos utilizar:
				//animId:anim.nombrefichero
				//animId:nombrefichero
				//Obtener el identificador a partir del nombre con extension
				String fileName = value;
				if (fileName.contains(".")){
					fileName = fileName.substring(fileName.indexOf(":")+1,fileName.lastIndexOf("."));
				}
				int resourceId = LIUtils.getResourceID(context,fileName,LIUtils.LIResourceType.ANIMATION);
				values.add(resourceId);
			}else{
				// Any int value without one of the prefixes above must be a decimal integer. The
				// NumberFormatException is not caught here or in populateView, so it stops the
				// remaining attributes from being applied.
				values.add(Integer.parseInt(value));
			}
		}		
		
		if (float.class.getName().equals(returnType.getName())){
			values.add(Float.parseFloat(value));
		}		
		
		if (Drawable.class.getName().equals(returnType.getName())){
			values.add(LIUtils.getDrawable(context,value));
		}
		
		if (boolean.class.getName().equals(returnType.getName())){
			// Only "true" in any case gives true; every other text gives false.
			values.add("true".equalsIgnoreCase(value));
		}
		
		if (CompositionStyle.class.getName().equals(returnType.getName())){
			// The match is exact and case-sensitive. Anything else, including "horizontal", gives
			// HORIZONTAL.
			if ("horizontal_firstFixed".equals(value)){
				values.add(CompositionStyle.HORIZONTAL_FIRSTFIXED);
			}else if ("horizontal_secondFixed".equals(value)){
				values.add(CompositionStyle.HORIZONTAL_SECONDFIXED);
			}else if ("vertical".equals(value)){
				values.add(CompositionStyle.VERTICAL);
			}else if ("vertical_firstFixed".equals(value)){
				values.add(CompositionStyle.VERTICAL_FIRSTFIXED);
			}else if ("vertical_secondFixed".equals(value)){
				values.add(CompositionStyle.VERTICAL_SECONDFIXED);
			}else if ("rotating".equals(value)){
				values.add(CompositionStyle.ROTATING);
			}else if ("rotating_firstFixed".equals(value)){
				values.add(CompositionStyle.ROTATING_FIRSTFIXED);
			}else if ("rotating_secondFixed".equals(value)){
				values.add(CompositionStyle.ROTATING_SECONDFIXED);
			}else{
				values.add(CompositionStyle.HORIZONTAL);
			}
		}
		
		if (List.class.getName().equals(returnType.getName())){
			//Puede ser una lista de string, o una lista de color
			//A menos que tenga un patron concreto, asumimos que es String
			List<String> listaStrings = new ArrayList<String>();
			List<Integer> listaColor = new ArrayList<Integer>();
			//Separa la lista por el caracter |
			StringTokenizer st = new StringTokenizer(value,"|");
			while (st.hasMoreTokens()){
				String valor = st.nextToken();
				if (valor.startsWith("#")){
					if(valor.endsWith("clear")){
						listaColor.add(Color.TRANSPARENT);
					}else{
						listaColor.add(Color.parseColor(valor));
					}
				}else{
					//Colocar el contenio vacio en caso de que tenga la palabra NULL
					if (valor.toUpperCase().equals("NULL")){
						valor = "";
					}
					listaStrings.add(valor);
				}
			}
			// If any token starts with '#', only the colour list is passed and the plain string
			// tokens are discarded. If the value is empty, neither list is added.
			if (!listaColor.isEmpty()){
				values.add(listaColor);
			}else if (!listaStrings.isEmpty()){
				values.add(listaStrings);
			}
		}
			
		
		if (ImageView.ScaleType.class.getName().equals(returnType.getName())){
			// Unknown names keep FIT_XY. All the edge and corner names fall back to CENTER.
			ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
			if ("scaleToFill".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.FIT_XY;
			}else if ("scaleAspectFit".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER_INSIDE;
			}else if ("scaleAspectFill".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER_CROP;
			}else if ("center".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER;
			}else if ("top".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER;
			}else if ("bottom".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER;
			}else if ("left".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER;
			}else if ("right".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER;
			}else if ("topLeft".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER;
			}else if ("topRight".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER;
			}else if ("bottomLeft".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER;
			}else if ("bottomRight".equalsIgnoreCase(value)){
				scaleType = ImageView.ScaleType.CENTER;
			}
			values.add(scaleType);
		}
		
		//Invocar el metodo
		Object[] typesArray = types.toArray();
		Object[] valuesArray = values.toArray();
		invoke(view,method,typesArray,valuesArray);
	}
		
	/**
	 * Hace un reflection<code>method</code> sobre <code>view</code> colocando los valores del array types  y el valor/value correspondiente al array <code>value</code>
	 * @param view
	 * @param method
	 * @param types
	 * @param values
	 */
	private static void invoke(Object view, String method, Object[] types, Object[] values){
		try{
			Class<?>[] typeClassArray = new Class[types.length];
			for (int i = 0; i < types.length; i++) {
				typeClassArray[i] = (Class<?>) types[i];
			}
			// The setter must take exactly the getter's return type. A primitive getter needs a
			// primitive setter, and the boxed value is unboxed by Method.invoke.
			Method metodo = view.getClass().getMethod(method, typeClassArray);
			if (metodo!=null){
				metodo.invoke(view, values);
			}
		}catch(NoSuchMethodException nsme){
			//Ignore
		}catch(Exception e){
			Log.e(CLASSTAG,e.getMessage(),e);
		}
	}
	
	
	
	/**
	 * Devuelve la clase asociada a la vista
	 * @param context
	 * @param viewName
	 * @return
	 */
	public static Class<?> getClass(Context context, String viewName){
		//Obtener el objeto de definicion de vista
		LIApplication application  = (LIApplication)((Activity)context).getApplication();
		LIConfig configuracion = application.getConfig();
		return getClass(context, viewName,configuracion);
	}
	
	
	/**
	 * Devuelve la clase asociada a la vista <code>viewName</code>
	 * @param context
	 * @param viewName
	 * @param configuracion
	 * @return
	 */
	private static Class<?> getClass(Context context, String viewName,LIConfig configuracion){
		//Obtener el objeto de definicion de vista
		return getClass(context, configuracion.getViewDefinition(viewName));
	}
	
	
	/**
	 * Devuelve la clase asociada a la vista indicada
	 * @param context
	 * @param viewDefinition
	 * @return
	 */
	private static Class<?> getClass(Context context, LIViewDefinition viewDefinition ){
		// The type is appended to the application package first and then to the library's base
		// package. It must therefore begin with '.'.
		Class<?> clss = LIUtils.getClass(context.getPackageName()+viewDefinition.getType());
		if (clss==null) clss = LIUtils.getClass("com.dormedor.aam"+viewDefinition.getType());
		return clss;
	}
	
	/**
	 * Devuelve un fragmento a partir del a vista indicada
	 * @param context
	 * @param viewName
	 * @return
	 */
	public static LIFragment getFragment(Context context, String viewName ){
		//Obtener el objeto de definicion de vista
		LIApplication application  = (LIApplication)((Activity)context).getApplication();
		LIConfig configuracion = application.getConfig();
		return getFragment(context, viewName,configuracion);
	}
	
	/**
	 * Devuelve un fragmento a partir del a vista indicada
	 * @param context
	 * @param viewName
	 * @param configuracion
	 * @return
	 */
	public static LIFragment getFragment(Context context, String viewName,LIConfig configuracion ){
		//Obtener el objeto de definicion de vista
		LIViewDefinition vd = configuracion.getViewDefinition(viewName);
		LIFragment fragment = null;
		// A missing view is logged and null is returned, so callers must handle a null fragment.
		if (vd!=null){//Si no existe el identificador de la vista, lanzamos un warning
			fragment = getFragment(context, vd);
		}else{
			Log.e(CLASSTAG,"No se ha encontrado la vista "+viewName+" en el fichero de configuracin " + configuracion.getVersionCode());
		}
		return fragment;
	}
	
	

	/**
	 * Devuelve un fragmento a partir de la definicion de vista indicada
	 * @param context
	 * @param viewDefinition
	 * @return
	 */
	public static LIFragment getFragment(Context context, LIViewDefinition viewDefinition ){
		LIFragment fragment;
		//Crear el fragmento
		if (LIUtils.classExists(context.getPackageName()+viewDefinition.getType())){
			fragment = (LIFragment)LIUtils.newInstance(context.getPackageName()+viewDefinition.getType(),null);
		}else{
			fragment = (LIFragment)LIUtils.newInstance("com.dormedor.aam"+viewDefinition.getType(),null);
		}
		return fragment;
	}	

	
	/**
	 * Obtiene la definicion de la vista con nombre <code>viewName</code>
	 * @param context
	 * @param viewName
	 * @return
	 */
	public static LIViewDefinition getViewDefinition(Context context, String viewName){
		//Obtener el objeto de definicion de vista
		LIApplication application  = (LIApplication)((Activity)context).getApplication();
		LIConfig config = application.getConfig();
		return config.getViewDefinition(viewName);
	}
	
	
	
}
