package com.solravex.tesalocklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.bratevio.bluetoothlowenergy.tasks.BluetoothTask;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe dedicada a atualizar os dispositivos
 */
public final class TesaLockUpdateLib {

    /**
     * Función para devolver a ruta dos packages
     * @param context Instancia del contexto
     * @return Ruta por defecto donde se buscan los paquetes.
     */
    private static String getBaseFolderPath(Context context){
        String pathToCheck;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pathToCheck = context.getExternalFilesDir(null).getAbsolutePath() + "/Openow/R5BLE";
        } else {
            pathToCheck = Environment.getExternalStorageDirectory() + "/Openow/R5BLE";
        }
        return pathToCheck;
    }

    /**
     * Crea en disco la carpeta de paquetes si aún no existe.
     * @param context Instancia del contexto
     */
    public static void forceCreateFolder(Activity context){
        new File(getBaseFolderPath(context)).mkdirs();
    }

    /**
     * Comprobar si se puede o no actualizar la app.
     * @param context Instancia de contexto.
     * @return True si se pude actualizar la app, false en caso contrario.
     */
    public static boolean checkIfWeCanUpdate(Activity context){
        // Permisos necesarios
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasWritePermission = context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if ( !hasWritePermission) {
                return false;
            }
        }
        // Llaves necesarias.
        ArrayList<SiteCard> cards = TESALockLib.getCardsWithUpdateCredentials(context);
        if(cards == null || cards.size() == 0 ){
            return false;
        }
        // Archivos necesarios.
        String pathString = getBaseFolderPath(context);
        File baseFolder = new File(pathString);
        if(!baseFolder.exists() || !baseFolder.isDirectory()){
            return false;
        }

        File[] files = baseFolder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if( getVersionFromFolder(files[i]) != null ){
                return true;
            }
        }

        return false;
    }

    /**
     * Obtiene la versión de una carpeta que contenga tanto el fichero del stack como el de la app.
     * @param directory Directorio donde buscar los ficheros de actualización.
     * @return Versión encontrada en caso de tener los archivos necesarios, null en caso contrario.
     */
    private static String getVersionFromFolder(File directory){
        boolean stack = false;
        boolean app   = false;
        String version = null;
        if(!directory.exists() || !directory.isDirectory()) return null;
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            if( isStackFile(files[i]) ){
                stack = true;
                version = extractVersionNumber(files[i]);
            }
            if( isAppFile(files[i]) ){
                app = true;
                version = extractVersionNumber(files[i]);
            }
            if( app && stack  && version != null ) break;
        }
        return stack && app ? version : null;
    }

    /**
     * Comprueba si un archivo es para la app o no. El nombre debe ser R5BLE.vv.mm.app.gbl o R5BLE.vv.mm.app.ebl,
     * dónde vv son numeros así como mm
     * @param file Archivo a comprobar
     * @return True si el nombre del fichero corresponde a un fichero para actualizar la app o false en caso contrario.
     */
    private static boolean isAppFile(File file){
        if(file.isDirectory()) return false;
        Pattern pattern = Pattern.compile("^R5BLE.\\d+.\\d+.app.[e|g]bl$");
        Matcher matcher = pattern.matcher(file.getName());
        return matcher.matches();
    }

    /**
     * Comprueba si un archivo es para el stack o no. El nombre debe ser R5BLE.vv.mm.stack.gbl o R5BLE.vv.mm.stack.ebl,
     * dónde vv son numeros así como mm
     * @param file Archivo a comprobar
     * @return True si el nombre del fichero corresponde a un fichero para actualizar el stack o false en caso contrario.
     */
    private static boolean isStackFile(File file){
        if(file.isDirectory()) return false;
        Pattern pattern = Pattern.compile("^R5BLE.\\d+.\\d+.stack.[e|g]bl$");
        Matcher matcher = pattern.matcher(file.getName());
        return matcher.matches();
    }

    /**
     * Obtiene el número de versión, que deberá tener el formato dd.dd.app or dd.dd.stack
     * @param file Fichero para obtener el número de versión del firmware
     * @return null en caso de no funcionar, o el número de versión en caso contrario.
     */
    private static String extractVersionNumber(File file){
        if(file.isDirectory()) return null;
        Pattern namePattern = Pattern.compile("^R5BLE.\\d+.\\d+.\\w+.[e|g]bl$");
        Pattern versionPattern = Pattern.compile("\\d+.\\d+");
        Matcher matcher = versionPattern.matcher(file.getName());
        return namePattern.matcher(file.getName()).matches() && matcher.find() ? matcher.group(0).replace(".","") : null;
    }

    /**
     * Obtenemos en un arrayList todas las versiones que podemos atualizar.
     * @param context Instancia del contexto
     * @return Array de archivos con las versiones posibles.
     */
    public static ArrayList<FileDescription> getFolders(Activity context){
        ArrayList<FileDescription> folders = new ArrayList<>();
        if(TesaLockUpdateLib.checkIfWeCanUpdate(context)) {
            File baseFolder = new File(getBaseFolderPath(context));
            File[] files = baseFolder.listFiles();
            for (int i = 0; i < files.length; i++) {
                String version = getVersionFromFolder(files[i]);
                if( version != null ) {
                    folders.add(new FileDescription(files[i].getName(), files[i].getAbsolutePath(), version));
                }
            }
        }

        return folders;
    }

    /**
     * Obtenemos dentro de una carpeta todos los posibles ficheros para actualizar la app.
     * @param context Instancia del contexto
     * @param file Fichero para obtener los ficheros para actualizar la app.
     * @return Array de ficheros para actualizar la app.
     */
    public static ArrayList<FileDescription> getAppUpdatePackages(Activity context,FileDescription file){
        ArrayList<FileDescription> packages = new ArrayList<>();

        if(TesaLockUpdateLib.checkIfWeCanUpdate(context)) {
            File base = new File(getBaseFolderPath(context) + "/" + file.getName());
            String version = getVersionFromFolder(base);
            if( version != null ) {
                File[] packagesFile = base.listFiles();
                for (int i = 0; i < packagesFile.length; i++) {
                    if (isAppFile(packagesFile[i])) {
                        packages.add(new FileDescription(packagesFile[i].getName(), packagesFile[i].getAbsolutePath(), version));
                    }
                }
            }
        }

        return packages;
    }

    /**
     * Obtenemos dentro de una carpeta todos los posibles ficheros para actualizar el stack.
     * @param context Instancia del contexto
     * @param file Fichero para obtener los ficheros de actualización del stack.
     * @return Array de ficheros para actualizar el stack.
     */
    public static ArrayList<FileDescription> getStackUpdatePackages(Activity context,FileDescription file){
        ArrayList<FileDescription> packages = new ArrayList<>();

        if(TesaLockUpdateLib.checkIfWeCanUpdate(context)) {
            File base = new File(getBaseFolderPath(context) + "/" + file.getName());
            String version = getVersionFromFolder(base);
            if( version != null ) {
                File[] packagesFile = base.listFiles();
                for (int i = 0; i < packagesFile.length; i++) {
                    if (isStackFile(packagesFile[i])) {
                        packages.add(new FileDescription(packagesFile[i].getName(), packagesFile[i].getAbsolutePath(), version));
                    }
                }
            }
        }

        return packages;
    }

    public abstract static class OnUpdateProgressChangedListener extends BluetoothTask.OnProgressChanged{

        // Estado que se esta actualizando
        public enum State{
            CONNECTING(0),
            AUTHENTICATING(1),
            SENDING_BOOTLOADER_FILE(6),
            WRITING_BOOTLOADER_FILE(7),
            SENDING_STACK_FILE(2),
            WRITING_STACK_FILE(3),
            SENDING_APP_FILE(4),
            WRITING_APP_FILE(5),
            UNKNOWN_STATE(99),
            SCANNING(8);

            final int value;

            State(int value){
                this.value = value;
            }

            public int getValue(){
                return value;
            }
        }

        // Evento de progreso del bootloader
        public void onBootloaderProgressChange(int actual, float kbps){}
        public void onAppProgressChanged(int actual, float kbits){}
        public void onStackProgressChanged(int actual, float kbits){}
        // Al cambiar de estado
        public void onStateChange(State newState){}
        // Nombre del lock
        public void onNameRead(String name){}
    }

    public interface OnUpdateCompletedListener{
        void onUpdateCompleted(BluetoothTask.BluetoothTaskResponse result ,TESA_LockUpdateResponse response);
    }



}
