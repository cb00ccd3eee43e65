package com.dormedor.aam.services.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dormedor.aam.activity.preference.LIPreferencesActivity;
import com.dormedor.aam.model.config.LIConfig;
import com.dormedor.aam.model.list.feed.LIFeed;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.model.list.feed.LIFeedMediaGroup;
import com.dormedor.aam.services.provider.ILIDownloadProvider;
import com.dormedor.aam.services.provider.LIDownloadNotUIProvider;
import com.dormedor.aam.services.provider.xml.LIConfigParser;
import com.dormedor.aam.services.provider.xml.LIFeedParser;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gestión de recursos.
 * 
 */
public class LIResourceManager {
    private static final String TAG = LIResourceManager.class.getName();

    private static HashMap<String, Object> cache;

    private static final String REGISTER = "register";

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */

    public enum LIResourceType {
        IMAGE, VIDEO, AUDIO, CONFIG, FEED, OBJECT, FILE, PROPERTIES_FILE
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Tipos de almacenaje del recurso.
     */
    public enum LIResourceCacheType {
        NONE, MEMORY, INTERNAL_CACHE, INTERNAL, EXTERNAL_CACHE, EXTERNAL
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Limpiar el cache.
     */
    public synchronized static void clean() {
        cache = null;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener un recurso desde cache según el <code>cacheType</code>.
     * 
     * @param context
     * @param resource nombre del recurso.
     * @param cacheType tipo de cache donde se encuentra el recurso.
     * @param resourceType tipo del recurso.
     * @return el recurso si existe, <code>null</code> de lo contrario.
     */
    private static Object getCache(Context context, String resource, LIResourceType resourceType, LIResourceCacheType cacheType) {
        Object data = null;

        if(!LIUtils.hasValue(resource))  return null;

        if(cache == null){
            cache = new HashMap<String, Object>();
        }

        switch(cacheType){
            case MEMORY:
                data = getCache(resource);
                break;

            case EXTERNAL_CACHE:
            case EXTERNAL:
            case INTERNAL_CACHE:
            case INTERNAL:
                InputStream in = null;
                ObjectInputStream ois = null;
                try {
                    in = LIFileManager.getData(context, resource, cacheType);

                    if(in == null)  return null;

                    switch (resourceType) {
                        case IMAGE:
                            final Bitmap bitmap = LIUtils.getBitmap(context, in);
                            data = new BitmapDrawable(bitmap);
                            break;

                        case CONFIG:
                        case OBJECT:
                        case FEED:
                            ois = new ObjectInputStream(in);
                            // Leemos el objeto guardado
                            data = ois.readObject();
                            break;

                        case FILE:
                            data = LIUtils.readStream(in);
                            break;

                        case VIDEO:
                            data = cacheType == LIResourceCacheType.INTERNAL ? context.getFileStreamPath(LIUtils.hash(resource))
                                    : cacheType == LIResourceCacheType.INTERNAL_CACHE ? new File(context.getCacheDir(), LIUtils.hash(resource))
                                    : LIFileManager.getAppFile(context, resource, cacheType);
                            break;
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    if (ois != null){
                        try {
                            ois.close();
                        } catch (IOException e) {}
                    }
                    if(in != null){
                        try {
                            in.close();
                        } catch (IOException e) {}
                    }
                }
                break;
        }

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Guarda un recurso en cache según el <code>cacheType</code>.
     * 
     * @param context
     * @param data datos a cachear.
     * @param resource nombre del recurso a guardar.
     * @param resourceType tipo del recurso.
     * @param cacheType el guardado del recurso dependerá de este tipo, según este parámetro se almacenará en memoria, cahce del telefono, sdcard, etc.
     */
    private synchronized static void setCache(Context context, Object data, String resource, LIResourceType resourceType, LIResourceCacheType cacheType) {
        try {

            if(!LIUtils.hasValue(data) || !LIUtils.hasValue(resource)) return;
    
            if(cache == null){
                cache = new HashMap<String, Object>();
            }
    
            switch(cacheType){
                case MEMORY:
                    // Se guarda en el hashmap
                    putCache(resource, data);
    
                    break;
    
                case EXTERNAL_CACHE:
                case EXTERNAL:
                case INTERNAL_CACHE:
                case INTERNAL:
                    FileOutputStream fos = null;
                    ObjectOutputStream oos = null;
                    try {
                        switch(resourceType){
                            case IMAGE:
                                // El resource es una imagen, pero data puede ser una imagen, drawable o URL
                                final boolean isPng = (resource.endsWith(".png") || resource.contains(".png"));
    
                                // Si data es una URL debemos realizar una petición de descarga de data
                                if(data instanceof URL){
                                    // Creamos una secuencia de entrada con buffer para mejorar el rendimiento
                                    // Creamos una secuencia de entrada desde la URL de la imagen
                                    InputStream is = new BufferedInputStream(
                                                ((URL) data).openStream(),
                                                4096);
                                    final Bitmap b;
                                    try {
                                        b = LIUtils.getBitmap(context, is);
                                    } finally {
                                        is.close();
                                    }
                                    data = new BitmapDrawable(b);
                                }
    
                                // Si data es una imagen podemos escribir en disco
                                if(((BitmapDrawable) data).getBitmap() != null ){
                                    fos = LIFileManager.createOutputStream(context, resource, cacheType);
    
                                    if(fos != null){
                                        // Determinar si es PNG o JPEG
                                        if(isPng){
                                            // save to PNG
                                            ((BitmapDrawable) data).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        }else{
                                            // saved to JPEG
                                            ((BitmapDrawable) data).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        }
                                    }
                                }
                                break;
    
                            case CONFIG:
                            case OBJECT:
                            case FEED:
                                fos = LIFileManager.createOutputStream(context, resource, cacheType);
    
                                if (fos != null) {
                                    oos = new ObjectOutputStream(fos);
                                    oos.writeObject(data);
                                }
                                break;
    
                            case FILE:
                                if (data instanceof String){
                                    fos = LIFileManager.createOutputStream(context, resource, cacheType);
    
                                    if (fos != null) {
                                        fos.write(((String) data).getBytes());
                                        fos.flush();
                                    }
                                } else if (data instanceof URL){
                                    final InputStream is = new BufferedInputStream(((URL) data).openStream(), 4096);
                                    try {
                                        fos = LIFileManager.createOutputStream(context, resource, cacheType);

                                        if (fos != null) {
                                            final byte[] buffer = new byte[4096];
                                            int read;
                                            while ((read = is.read(buffer)) != -1) {
                                                fos.write(buffer, 0, read);
                                            }
                                            fos.flush();
                                        }
                                    } finally {
                                        is.close();
                                    }
                                }
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    } finally {
                        if (oos != null){
                            try { oos.close();} catch (IOException e) {}
                        }
                        if(fos != null){
                            try { fos.close();} catch (IOException e) {}
                        }
                    }
                    break;
            }
    
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener un recurso desde assets.
     * 
     * @param context
     * @param resource nombre del recurso.
     * @param resourceType tipo del recurso a obtener.
     * @return el recurso si existe, <code>null</code> de lo contrario.
     */
    public static Object getAssets(Context context, String resource, LIResourceType resourceType) {
        Object data = null;

        if(!LIUtils.hasValue(resource))  return null;

        InputStream in = null;
        try {
            //assets
            in = context.getAssets().open(resource);

            if(in == null)  return null;

            switch (resourceType) {
	            case IMAGE:
	                data = Drawable.createFromStream(in, resource);
	                break;
	
	            case CONFIG:
	                // Parseamos la configuración
	                InputSource source = new InputSource(in);
	                LIConfigParser configParser = new LIConfigParser();
	                data = configParser.getConfig(context, source);
	                break;
	
	            case FEED:
	                // Parseamos el feed
	                source = new InputSource(in);
	                LIFeedParser feedParser = new LIFeedParser();
	                data = feedParser.getFeed(source);
	                break;
	            case FILE:
	            	data = LIUtils.readStream(in);
	            break;
	            case PROPERTIES_FILE:
	            	data = new Properties();
	            	((Properties) data).load(in);
	            	break;
            }

        } catch (FileNotFoundException e) {
            // El recurso no existe en assets

        } catch (SAXException e) {
            Log.e(TAG, e.getMessage(), e);

        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.getMessage(), e);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener un recurso desde resources del proyecto.
     * 
     * @param context
     * @param resource nombre del recurso.
     * @param resourceType tipo del recurso a obtener.
     * @return el recurso si existe, <code>null</code> de lo contrario.
     */
    private static Object getResources(Context context, String resource, LIResourceType resourceType) {
        Object data = null;

        if(!LIUtils.hasValue(resource))  return null;

        try {
            switch (resourceType) {
	            case IMAGE:
	                data = LIUtils.getDrawable(context, resource);
	                break;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtiene un recurso primero busca en memoria (MEMORY), luego almacenamiento interno (INTERNAL_CACHE y INTERNAL),
     * luego almancenamiento externo (EXTERNAL_CACHE y EXTERNAL), luego busca en el asset del proyecto y por último en
     * los resources.
     * 
     * @param context
     * @param resource nombre del recurso.
     * @param resourceType tipo del recurso a obtener.
     * @return el recurso si existe, <code>null</code> de lo contrario.
     */
    private static Object get(Context context, String resource, LIResourceType resourceType) {
        Object data = getCache(context, resource, resourceType, LIResourceCacheType.MEMORY);

        if(!LIUtils.hasValue(data)){
            data = getCache(context, resource, resourceType, LIResourceCacheType.INTERNAL);
            if(!LIUtils.hasValue(data)) {
                data = getCache(context, resource, resourceType, LIResourceCacheType.INTERNAL_CACHE);

                if(!LIUtils.hasValue(data)) {
                    data = getCache(context, resource, resourceType, LIResourceCacheType.EXTERNAL);
                    if(!LIUtils.hasValue(data)) {
                        data = getCache(context, resource, resourceType, LIResourceCacheType.EXTERNAL_CACHE);
                    }
                }
            }
            if(LIUtils.hasValue(data)) {
                setCache(context, data, resource, resourceType, LIResourceCacheType.MEMORY);
            }else{
                data = getAssets(context, resource, resourceType);
                if(LIUtils.hasValue(data)){
                    setCache(context, data, resource, resourceType, LIResourceCacheType.MEMORY);
                }else{
                    data = getResources(context, resource, resourceType);
                    if(LIUtils.hasValue(data)){
                        setCache(context, data, resource, resourceType, LIResourceCacheType.MEMORY);
                    }
                }
            }
        }
        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener un recurso desde url remota.
     * 
     * @param context
     * @param resource url del recurso.
     * @param resourceType tipo del recurso a obtener.
     * @return el recurso si existe, <code>null</code> de lo contrario.
     */
    private static Object getFromURL(Context context, String resource, LIResourceType resourceType) {
        Object data = null;
        if(!LIUtils.hasValue(resource))  return null;

        BufferedInputStream in = null;
        try {
            URL url = new URL(resource);
            // Creamos una secuencia de entrada con buffer para mejorar el rendimiento
            // Creamos una secuencia de entrada desde la URL de la imagen
            in = new BufferedInputStream (url.openStream(), 4096);

            if(in == null)  return null;

            switch (resourceType) {
	            case IMAGE:
	                final Bitmap bitmap = LIUtils.getBitmap(context, in);
	                data = new BitmapDrawable(bitmap);
	                break;
	
	            case FILE:
	            case VIDEO:
	                data = LIFileManager.createOutputFile(context, resource, LIResourceCacheType.EXTERNAL);
	
	                if(data != null){
		                final ByteArrayBuffer baf = new ByteArrayBuffer(5000);
		
		                //leer de la cadena de entrada (in)
		                while (true) {
		                    final int current = in.read();
		                    if (current != -1) {
		                        baf.append((byte) current);
		                    } else {
		                        break;
		                    }
		                }
		
		                //escribimos los bytes en el archivo
		                final FileOutputStream fos = new FileOutputStream((File) data);
		                fos.write(baf.toByteArray());
		                fos.flush();
		                fos.close();
	                }
	            break;
            }

        }  catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);

        } finally {

            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Método modo de ejemplo para descargar todo el contenido multimedia asociado a un item en LIFeedItem.
     * @param context
     * @param feed
     * @param feedName
     * @param item
     * @param resourceCache
     */
    public static void cacheFeedItemDependencies(final Context context, final LIFeed feed, final String feedName, final LIFeedItem item, final LIResourceCacheType resourceCache){

        List<LIFeedItem> feedItems = feed.getFeedItems();
        for (final LIFeedItem itemCache : feedItems) {
            if(itemCache.getGuid().equals(item.getGuid())){
                itemCache.setStatus(LIFeedItem.Status.DOWNLOADING);

                //Guardamos una primera vez el feed para guardar el status
                cacheFeed(context, feed, feedName, resourceCache);

                // Definir los tipos de video que no se permiten descargar en función de la conexión a internet y de la selección del usuario en las preferencias.
                LIResourceType typesResourceNotAllowed[] = {LIResourceType.VIDEO};
                if(LIReachabilityManager.isWifiConnection(context) || LIPreferencesActivity.isAllowDownload3G(context)){
                    // Nos encontramos conectados por wifi o
                    // tenemos activado el check para descargar con conexión 3G
                    typesResourceNotAllowed = null;
                }

                List<LIDownloadNotUIProvider.Resource> resourcesToDownload = new ArrayList<LIDownloadNotUIProvider.Resource>();

                // Nos aseguramos que existe la imagen
                if(LIUtils.hasValue(item.getImage()) && isTypeAllowed(LIResourceType.IMAGE, typesResourceNotAllowed)){
                    resourcesToDownload.add(new LIDownloadNotUIProvider.Resource(item.getImage(), LIResourceType.IMAGE));
                    // Registramos el recurso a nombre del item, para que removeFeedMediaGroups lo borre
                    addRegister(context, item.getGuid(), item.getImage());
                }
                // Nos aseguramos que existe la miniatura
                if(LIUtils.hasValue(item.getThumbnail()) && isTypeAllowed(LIResourceType.IMAGE, typesResourceNotAllowed)){
                    resourcesToDownload.add(new LIDownloadNotUIProvider.Resource(item.getThumbnail(), LIResourceType.IMAGE));
                    addRegister(context, item.getGuid(), item.getThumbnail());
                }
                // Nos aseguramos que existe el video
                if(LIUtils.hasValue(item.getVideo()) && isTypeAllowed(LIResourceType.VIDEO, typesResourceNotAllowed)){
                    resourcesToDownload.add(new LIDownloadNotUIProvider.Resource(item.getVideo(), LIResourceType.VIDEO));
                    addRegister(context, item.getGuid(), item.getVideo());
                }

                //Descargamos y marcamos el item en cache como finalizado
                LIDownloadNotUIProvider download = new LIDownloadNotUIProvider(context);

                download.setDataHandler(new ILIDownloadProvider() {
                    @Override
                    public void dataReady(Object... data) {
                        if(data != null){
                            itemCache.setStatus(LIFeedItem.Status.NONE);

                            // Guardamos todo el feed otra vez, ya tenemos las dependencias descargadas y el estado actualizado
                            cacheFeed(context, feed, feedName, resourceCache);
                        }
                    }

                    @Override
                    public void dataError() {
                        itemCache.setStatus(LIFeedItem.Status.NONE);

                        // Guardamos todo el feed otra vez
                        cacheFeed(context, feed, feedName, resourceCache);
                    }
                });

                download.execute(resourcesToDownload.toArray());
                break;
            }
        }
    }

    public static void removeFeedMediaGroups(Context context, LIFeedItem item){
        List<LIFeedMediaGroup> mediaGroups = item.getMediaGroups();
        for (LIFeedMediaGroup mediaGroup : mediaGroups) {
            if(LIUtils.hasValue(mediaGroup.getContentMedium())){
                if(mediaGroup.getContentMedium().equals("image")){
                    deleteFile(context, item.getGuid(), mediaGroup.getContentURL());
                }else if(mediaGroup.getContentMedium().equals("video")){
                    deleteFile(context, item.getGuid(), mediaGroup.getContentURL());
                }else if(mediaGroup.getContentMedium().equals("audio")){
                    // TODO: borrar audio
                }
            }else if(LIUtils.hasValue(mediaGroup.getThumbnailURL())){
                deleteFile(context, item.getGuid(), mediaGroup.getThumbnailURL());
            }
        }
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Comprobar si el tipo de recurso está permitido.
     */
    private static boolean isTypeAllowed(LIResourceType type, LIResourceType[] typesResourceNotAllowed){
        if(typesResourceNotAllowed != null){
            for (LIResourceType typeNotAllowed : typesResourceNotAllowed) {
                if(type == typeNotAllowed){
                    return false;
                }
            }
        }
        return true;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* * MÉTODOS CONCRETOS........                                                                                  */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener una imagen.
     * 
     * @param context
     * @param resource nombre de la imagen.
     * @return la imagen si existe, <code>null</code> de lo contrario.
     */
    public static Drawable getImage(Context context, String resource){
        return getImage(context, resource, null);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener una imagen.
     * 
     * @param context
     * @param resource nombre de la imagen.
     * @param resourceCache tipo de cache donde está la imagen, si es <code>null</code> hace una búsqueda aplicando
     *        un algoritmo de búsqueda definido en el método 'get'
     * @return la imagen si existe, <code>null</code> de lo contrario.
     */
    public static Drawable getImage(Context context, String resource, LIResourceCacheType resourceCache){
        Drawable data = null;

        if(resourceCache != null){
            data = (Drawable)getCache(context, resource, LIResourceType.IMAGE, resourceCache);
        }else{
            data = (Drawable)get(context, resource, LIResourceType.IMAGE);
        }

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear una imagen.
     * 
     * @param context
     * @param data imagen a cachear.
     * @param resource nombre del recurso a cachear.
     */
    public static void cacheImage(Context context, Drawable data, String resource){

        cacheImage(context, data, resource, LIResourceCacheType.MEMORY);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear una imagen.
     * 
     * @param context
     * @param data imagen a cachear.
     * @param resource nombre de la imagen a guardar.
     * @param resourceCache tipo de cacheo del recurso.
     */
    public static void cacheImage(Context context, Drawable data, String resource, LIResourceCacheType resourceCache){
        if(resourceCache != null){
            setCache(context, data, resource, LIResourceType.IMAGE, resourceCache);

        }else{
            cacheImage(context, data, resource);
        }

    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear una imagen.
     * 
     * @param context
     * @param data imagen de tipo URL a cachear.
     * @param resourceCache tipo de cacheo del recurso.
     */
    public static void cacheImage(Context context, URL data, LIResourceCacheType resourceCache){
        cacheImage(context, data, data.toString(), resourceCache);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear una imagen.
     * 
     * @param context
     * @param data imagen de tipo URL a cachear.
     * @param resource nombre del recurso a guardar.
     * @param resourceCache tipo de cacheo del recurso.
     */
    public static void cacheImage(Context context, URL data, String resource, LIResourceCacheType resourceCache){
        setCache(context, data, resource, LIResourceType.IMAGE, resourceCache);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener un archivo de configuración.
     * 
     * @param context
     * @param resource nombre del recurso.
     * @return el recurso si existe, <code>null</code> de lo contrario.
     */
    public static LIConfig getConfig(Context context, String resource){
        LIConfig data = (LIConfig)getAssets(context, resource, LIResourceType.CONFIG);

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un archivo de configuración en la memoria interna.
     * 
     * @param context
     * @param data recurso a guardar.
     * @param resource nombre del recurso a guardar.
     */
    public static void cacheConfig(Context context, LIConfig data, String resource){
        cacheConfig(context, data, resource, LIResourceCacheType.INTERNAL);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un archivo de configuración.
     * 
     * @param context
     * @param data recurso a guardar.
     * @param resource nombre del recurso a guardar.
     * @param resourceCache tipo de cacheo del recurso.
     */
    public static void cacheConfig(Context context, LIConfig data, String resource, LIResourceCacheType resourceCache){
        setCache(context, data, resource, LIResourceType.CONFIG, resourceCache);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener un objeto serializado.
     * 
     * @param context
     * @param resource nombre del recurso.
     * @return el archivo cargado al objeto, <code>null</code> de lo contrario.
     */
    public static Object getObject(Context context, String resource){
        Object data = get(context, resource, LIResourceType.OBJECT);

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un objeto serializable en almacenamiento externo.
     * 
     * @param context
     * @param data archivo a guardar.
     * @param resource nombre del recurso a guardar.
     */
    public static void cacheObject(Context context, Object data, String resource){
        cacheObject(context, data, resource, LIResourceCacheType.EXTERNAL);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un objeto serializable.
     * 
     * @param context
     * @param data recurso a guardar.
     * @param resource nombre del recurso a guardar.
     * @param resourceCache tipo de cacheo del recurso.
     */
    public static void cacheObject(Context context, Object data, String resource, LIResourceCacheType resourceCache){
        setCache(context, data, resource, LIResourceType.OBJECT, resourceCache);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener un feed.
     * 
     * @param context
     * @param resource nombre del recurso.
     * @return el recurso si existe, <code>null</code> de lo contrario.
     */
    public static LIFeed getFeed(Context context, String resource){
        LIFeed data = (LIFeed)get(context, resource, LIResourceType.FEED);

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un feed por defecto en memoria.
     * 
     * @param context
     * @param data recurso a guardar.
     * @param resource nombre del recurso a guardar.
     */
    public static void cacheFeed(Context context, LIFeed data, String resource){
        cacheFeed(context, data, resource, LIResourceCacheType.MEMORY);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un feed.
     * 
     * @param context
     * @param data recurso a guardar.
     * @param resource nombre del recurso a guardar.
     * @param resourceCache tipo de cacheo del recurso.
     */
    public static void cacheFeed(Context context, LIFeed data, String resource, LIResourceCacheType resourceCache){
        setCache(context, data, resource, LIResourceType.FEED, resourceCache);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener un archivo de video de la caché local, ejemplo: a través de su uri.
     * @param context
     * @param filename nombre del recurso.
     * @return el archivo si existe, <code>null</code> de lo contrario.
     */
    public static File getVideo(Context context, String filename){
        File data = (File)get(context, filename, LIResourceType.VIDEO);

        return data;
    }

    public static void cacheVideo(Context context, URL data, String resource){
        cacheVideo(context, data, resource, LIResourceCacheType.EXTERNAL_CACHE);
    }

    public static void cacheVideo(Context context, URL data, String resource, LIResourceCacheType resourceCache){
        cacheFile(context, data, resource, resourceCache);
    }

    public static Uri getVideoUri(Context context, String uri) {
        Uri data = null;
        final File f = (File)get(context, uri, LIResourceType.VIDEO);

        if(f != null){
            if(f.exists()){
                data = Uri.fromFile(f);
            }
        }

        return data;
    }

    public static Uri getUriFile(Context context, String uri) {
        Uri data = null;
        final File f = getFile(context, uri);

        if(f != null){
            if(f.exists()){
                data = Uri.fromFile(f);
            }
        }

        return data;
    }

    public static File getFile(Context context, String uri) {
        File data = LIFileManager.getAppFile(context, uri, LIResourceCacheType.EXTERNAL);

        if(data == null || !data.exists()){
            data = LIFileManager.getAppFile(context, uri, LIResourceCacheType.EXTERNAL_CACHE);
            if(data != null && !data.exists()){
                data = null;
            }
        }

        return data;
    }

    public static boolean existFile(Context context, String uri) {
        boolean result = false;
        final File f = getFile(context, uri);

        if(f != null){
            result = true;
        }

        return result;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener un archivo de tipo texto.
     * 
     * @param context
     * @param resource nombre del recurso.
     * @return el archivo si existe, <code>null</code> de lo contrario.
     */
    public static String getContentFile(Context context, String resource){
        String data = (String)get(context, resource, LIResourceType.FILE);

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un archivo de texto.
     * 
     * @param context
     * @param data recurso a guardar.
     * @param resource nombre del recurso a guardar.
     */
    public static void cacheContentFile(Context context, String data, String resource){
        cacheContentFile(context, data, resource, LIResourceCacheType.INTERNAL_CACHE);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un archivo de texto.
     * 
     * @param context
     * @param data recurso a guardar.
     * @param resource nombre del recurso a guardar.
     * @param resourceCache tipo de cacheo del recurso.
     */
    public static void cacheContentFile(Context context, String data, String resource, LIResourceCacheType resourceCache){
        setCache(context, data, resource, LIResourceType.FILE, resourceCache);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un archivo (sin efecto).
     * 
     * @param context
     * @param data recurso a guardar.
     * @param resource nombre del recurso a guardar.
     * @param resourceCache tipo de cacheo del recurso.
     */
    public static void cacheFile(Context context, final File data, final String resource, LIResourceCacheType resourceCache){

    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un archivo desde URL.
     * 
     * @param context
     * @param data url del archivo a guardar.
     * @param resource nombre del recurso a guardar.
     * @param resourceCache tipo de cacheo del recurso.
     */
    public static void cacheFile(Context context, final URL data, final String resource, LIResourceCacheType resourceCache){
    	cacheFile(context, data, resource, resourceCache, false);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Cachear un archivo desde URL.
     * 
     * @param context
     * @param data url del archivo a guardar.
     * @param resource nombre del recurso a guardar.
     * @param resourceCache tipo de cacheo del recurso.
     * @param force si es <code>true</code> guarda el recurso independiente a si lo encontró antes.
     */
    public static void cacheFile(Context context, final URL data, final String resource, LIResourceCacheType resourceCache, boolean force){
        if(!force){
            if(!existFile(context, resource)){
                setCache(context, data, resource, LIResourceType.FILE, resourceCache);
            }
        }else{
            setCache(context, data, resource, LIResourceType.FILE, resourceCache);
        }
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Borrar un recurso buscándolo en las distintas caches.
     * 
     * @param context
     * @param guide identificador de la entrada que es la única que es independiente al recurso que borra.
     * @param resource nombre del recurso a borrar.
     */
    public static void deleteFile(Context context, String guide, String resource) {
        File f = getFile(context, resource);
        deleteFile(context, guide, f, resource);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Borrar un recurso si es <code>not null</code>.
     * 
     * @param context
     * @param guide identificador de la entrada que es la única que es independiente al recurso que borra.
     * @param f archivo físico a borrar.
     * @param resource nombre del recurso a borrar. 
     */
    public static void deleteFile(Context context, String guide, File f, String resource) {
        if(f != null){
            if(f.exists()){
                // Quitamos la referencia al recurso
                // Si queda campo sin referencia, borramos el archivo en almacenamiento
                if(removeRegister(context, guide, resource)){
                    // Delete file.
                    LIFileManager.delete(f);
                }
            }
        }

    }

    /* ************************************************************************************************************* */
    /**
     * Añadir al registro una entrada.
     * @param context
     * @param guide es la única que es independiente al recurso que borra.
     * @param resource nombre del recurso a registrar.
     */
    private static void addRegister(Context context, String guide, String resource){
        final String k = LIUtils.hash(guide);
        final String s = LIUtils.hash(resource);

        // Agregamos la entrada al registro
        HashMap<String, List<String>> data = getRegister(context);
        if(data.containsKey(s)){
            // Tiene un vector
            List<String> vec = data.get(s);
            vec.add(k);
        }else{
            // Agregamos un vector
            List<String> vec = new ArrayList<String>();
            vec.add(k);
            data.put(s, vec);
        }

        Log.d(TAG, "addRegister: " + s + " -> " + k);

        // Volvemos a guardar el registro
        updateRegister(context, data);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Borrar una entrada del registro.
     * @param context
     * @param guide es la única que es independiente al recurso que borra.
     * @param resource nombre del recurso a borrar.
     * @return <code>true</code> si el recurso no tiene más dependencias y se debe borrar físicamente, de lo contrario retorna <code>false</code>.
     */
    private static boolean removeRegister(Context context, String guide, String resource) {
        final String k = LIUtils.hash(guide);
        final String s = LIUtils.hash(resource);
        boolean ret = false;

        // Obtenemos el registro
        HashMap<String, List<String>> data = getRegister(context);

        final boolean enc = data.containsKey(s);

        if(enc){
            // Tiene un vector
            data.get(s).remove(k);

            if(data.get(s).isEmpty()){
                // Como no tiene dependencias lo eliminamos del registro
                Log.d(TAG, "El recurso " + s + " no tiene dependencias, se elimina!");
                data.remove(s);

                ret =  true;
            }
        }

        Log.d(TAG, "removeRegister: " + s + " -> " + k);

        // Volvemos a guardar el registro
        updateRegister(context, data);

        return ret;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Guardar el registro.
     * @param context
     * @param data vector que representa el registro de recursos.
     */
    private static synchronized void updateRegister(Context context, HashMap<String, List<String>> data) {
        Log.d(TAG, "-----------------");
        Log.d(TAG, "updateRegister...");

        for (Map.Entry<String, List<String>> entry : data.entrySet()) {
            Log.d(TAG, "resource: " + entry.getKey()+ " -> ");
            List<String> vec = entry.getValue();
            final Iterator<String> i = vec.iterator();
            while(i.hasNext()){
                final String v = i.next();
                Log.d(TAG, "                   guid: " + v);
            }
        }
        Log.d(TAG, "-----------------");

        // Guardamos el registro de cambios
        setCache(context, data, REGISTER, LIResourceType.OBJECT, LIResourceCacheType.EXTERNAL);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtener el registro de recursos.
     * @param context
     * @return vector que representa el registro de recursos.
     */
    private static synchronized HashMap<String, List<String>> getRegister(Context context) {
        HashMap<String, List<String>> data = (HashMap<String, List<String>>)getCache(context, REGISTER, LIResourceType.OBJECT, LIResourceCacheType.EXTERNAL);

        if(data == null){
            data = new HashMap<String, List<String>>();

            // Guardar el registro
            setCache(context, data, REGISTER, LIResourceType.OBJECT, LIResourceCacheType.EXTERNAL);
        }

        return data;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Agrega valor al cache.
     * 
     * @param key el nombre clave con el que se guardará el valor.
     * @param object el valor a guardar.
     */
    public static synchronized void putCache(String key, Object object) {
        if(cache == null){
            cache = new HashMap<String, Object>();
        }

        cache.put(key, object);
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Obtiene un dato desde el cache.
     * 
     * @param key nombre del valor a buscar.
     * @return valor si lo encuentra, <code>null</code> si no existe.
     */
    public static synchronized Object getCache(String key) {
        if(cache == null){
            cache = new HashMap<String, Object>();
        }

        Object object = cache.get(key);

        return object;
    }

    /* ************************************************************************************************************* */
    /* ************************************************************************************************************* */
    /**
     * Remueve un recurso con el nombre dado.
     * 
     * @param key el nombre del recurso.
     */
    public static synchronized void removeCache(String key) {
        if(cache == null){
            cache = new HashMap<String, Object>();
        }

        cache.remove(key);
    }
}
