package com.c2.comm.model;

import android.content.Context;
import android.content.Intent;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.http.FileSync;
import com.c2.comm.requests.cloud.TemplatesRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

/**
 * The Templates class handles the template lists that are stored in the device internal storage.
 * The user list is also kept in sync with the server as templates.json.
 *
 * PUBLIC STATIC METHODS
 * - list
 * - copy
 * - user_list
 * - user_copy
 * - download
 * - syncUserTemplates
 *
 * PUBLIC METHODS
 * - count
 * - add
 * - remove
 * - save
 * - get
 *
 */
public class Templates {

    ////////////////
    // INTERFACES //
    ////////////////

    /**
     * Simple Java callback.
     *
     */
    public interface Callback {

        /**
         * Notifies when a download is finished.
         * @param inProgress       A boolean indicating whether the download was successful or not.
         */
        void finished(boolean inProgress);

    }

    //////////////
    // ATTRIBUTES (static) //
    //////////////

    private final static String KEY_VERSION = "version";
    private final static String KEY_TEMPLATES = "templates";

    private final static int TEMPLATES_VERSION = 2;

    private static Templates _list = null;                         // In memory copy of the templates archive.
    private static Templates _user_list = null;
    private final static String USER_FILENAME = "templates.json";
    private final static String UserArchiveURL = "user_templates";
    private final static String ArchiveURL = "templates";

    public final static String TEMPLATE_CHECK_COMPLETE = "mobius.TEMPLATE_CHECK_COMPLETE";
    public final static String USER_TEMPLATE_CHECK_COMPLETE = "mobius.USER_TEMPLATE_CHECK_COMPLETE";

    //////////////
    // ATTRIBUTES //
    //////////////

    private int version = TEMPLATES_VERSION;
    public List<Template> templates = new List<>();
    private boolean isUser = false;

    ////////////////////////////////////////
    // PUBLIC STATIC METHODS //
    ////////////////////////////////////////

    /**
     * list - Returns the in memory object, reading the archive from storage if the in memory object has not been set yet.
     * WARNING: The returned object is the shared in memory copy.
     *
     * @param context The context used to access the Android storing system.
     * @return Returns the in memory Templates object, created and saved if no archive could be read.
     */
    public static Templates list(Context context) {
        if (_list == null) {
            try {
                Context c = context.getApplicationContext();

                for(String path : context.getApplicationContext().fileList()) {
                    if(path.equals(ArchiveURL)) {
                        FileInputStream fis = c.openFileInput(path);
                        // available() sizes the buffer, and a single read() fills it. A file of
                        // zero bytes makes read() return 0 or -1, so _list stays null and a fresh
                        // list is created below.
                        byte[] buffer = new byte[fis.available()];
                        if (fis.read(buffer) > 0) {
                            String json = new String(buffer);

                            // IS_INTERNAL is cleared only around the Gson call and set back to
                            // true afterwards. If fromJson throws, the reset is skipped and the
                            // flag stays false until the next successful call.
                            TankList.IS_INTERNAL = false;
                            _list = TankList.getGson().fromJson(json, Templates.class);
                            TankList.IS_INTERNAL = true;
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // A missing, empty or unparsable archive falls back to an empty list, which is written
            // to storage right away so later reads find a file.
            if (_list == null)  {
                _list = new Templates();
                _list.save(context);
            }
        }

        return _list;
    }


    /**
     * copy - Reads the archive into a new Templates object that is not the shared in memory copy,
     * so changes to it do not reach list(). Returns an empty object when the file is missing,
     * empty or fails to parse; nothing is saved in that case.
     */
    public static Templates copy(Context context) {
        try {
            Context c = context.getApplicationContext();

            for(String path : context.getApplicationContext().fileList()) {
                if(path.equals(ArchiveURL)) {
                    FileInputStream fis = c.openFileInput(path);
                    byte[] buffer = new byte[fis.available()];
                    if (fis.read(buffer) > 0) {
                        String json = new String(buffer);

                        TankList.IS_INTERNAL = false;
                        Templates tmp = TankList.getGson().fromJson(json, Templates.class);
                        TankList.IS_INTERNAL = true;

                        return tmp;
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return new Templates();
    }

    /**
     * user_list - Same as list() but for the user archive. The isUser flag is forced true on every
     * call, so save() on the result writes the user file and pushes it to the server.
     */
    public static Templates user_list(Context context) {
        if (_user_list == null) {
            try {
                Context c = context.getApplicationContext();

                for(String path : context.getApplicationContext().fileList()) {
                    if(path.equals(UserArchiveURL)) {
                        FileInputStream fis = c.openFileInput(path);
                        byte[] buffer = new byte[fis.available()];
                        if (fis.read(buffer) > 0) {
                            String json = new String(buffer);

                            TankList.IS_INTERNAL = false;
                            _user_list = TankList.getGson().fromJson(json, Templates.class);
                            TankList.IS_INTERNAL = true;
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (_user_list == null)  {
                // The empty list is not saved: a save would push it over the user's templates on
                // the server before the first sync fetches them.
                _user_list = new Templates();
            }
        }

        _user_list.isUser = true;
        return _user_list;
    }

    /**
     * user_copy - Unshared copy of the user archive. isUser is set on both the parsed and the
     * empty fallback object, so saving either one targets the user file.
     */
    public static Templates user_copy(Context context) {
        try {
            Context c = context.getApplicationContext();

            for(String path : context.getApplicationContext().fileList()) {
                if(path.equals(UserArchiveURL)) {
                    FileInputStream fis = c.openFileInput(path);
                    byte[] buffer = new byte[fis.available()];
                    if (fis.read(buffer) > 0) {
                        String json = new String(buffer);

                        TankList.IS_INTERNAL = false;
                        Templates tmp = TankList.getGson().fromJson(json, Templates.class);
                        tmp.isUser = true;
                        TankList.IS_INTERNAL = true;

                        return tmp;
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Templates tmp = new Templates();
        tmp.isUser = true;

        return tmp;
    }

    ///////////////////////////////////////
    // PUBLIC METHODS //
    ///////////////////////////////////////

    public int count() {
        return this.templates.size();
    }

    /**
     * save - Saves the object to the storage space provided by the Android device.
     *
     * @param context The context used to access the Android storing system.
     * @return Nothing to return to the caller.
     */
    public void save(Context context) {
        save(context, false);
    }

    /**
     * save - Writes this object to the user or the shared archive file, chosen by isUser. Only the
     * user list is sent to the server as templates.json, and only when M.MYAI is false. syncUser
     * is passed straight to FileSync.forceSaveToServer.
     */
    public void save(Context context, boolean syncUser) {
        try {
            FileOutputStream fos;
            if (this.isUser) {
                fos = context.openFileOutput(UserArchiveURL, Context.MODE_PRIVATE);
            } else {
                fos = context.openFileOutput(ArchiveURL, Context.MODE_PRIVATE);
            }


            TankList.IS_INTERNAL = false;
            byte[] buf = TankList.getGson().toJson(this).getBytes();
            TankList.IS_INTERNAL = true;

            fos.write(buf);
            fos.close();

            // Push the user list to the server.
            if (!M.MYAI && this.isUser) {
                // The change time is recorded before the upload is started.
                FileSync.updateLastChanged(USER_FILENAME);
                FileSync.forceSaveToServer(USER_FILENAME, buf, syncUser, null);

            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * add - Adds a Template to the current list and saves it to storage space of the device.
     *
     * @param c The context used to access the Android storing system.
     * @return Nothing to return to the caller.
     */
    public void add(Context c, final Template template) {
        this.templates.add(template);
        // add and remove call save with syncUser true, while save(Context) passes false.
        save(c, true);
    }

    /**
     * remove - Removes a Template from the current list and saves it to storage space of the device.
     * If the Template is not found, the list is saved unchanged.
     *
     * @param c The context used to access the Android storing system.
     * @param t The Template to remove from both the current list and the storage space.
     * @return Nothing to return to the caller.
     */
    public void remove(Context c, final Template t) {
        Integer index = this.templates.firstIndex(new List.TestFunction<Template>() {
            @Override
            public boolean test(Template object) {
                return (object.equals(t));
            }
        });

        // The list is searched again after every removal so that all entries equal to t are
        // removed, not only the first. Equality is decided by Template.equals.
        while(index != null) {
            this.templates.remove(index.intValue());

            index = this.templates.firstIndex(new List.TestFunction<Template>() {
                @Override
                public boolean test(Template object) {
                    return (object.equals(t));
                }
            });
        }

        save(c, true);
    }

    public Template get(int index) {
        return this.templates.get(index);
    }

    /**
     * download - Downloads the list of templates.
     *
     * @return None
     */
    public static void download(Context context, final Callback callback) {
        Comm.sendRequest(context, new TemplatesRequest(response -> {
            boolean inProgress = false;

            try {
                if (response.getData() != null) {
                    String json = new String(response.getData());

                    TankList.IS_INTERNAL = false;
                    Templates tmp = TankList.getGson().fromJson(json, Templates.class);
                    TankList.IS_INTERNAL = true;

                    // A server archive with a newer format version than this code knows is
                    // ignored. The in memory list is left unchanged, and the failure path below
                    // runs.
                    if (tmp.version <= TEMPLATES_VERSION) {
                        // This replaces the contents of the shared in memory object instead of the
                        // object itself, so callers already holding list() see the new templates.
                        list(context).templates = tmp.templates;
                        list(context).version = tmp.version;

                        list(context).save(context);

                        Intent intent = new Intent(TEMPLATE_CHECK_COMPLETE);
                        intent.setPackage(Comm.context().getPackageName());
                        context.sendBroadcast(intent);

                        callback.finished(true);
                        return;
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            // The broadcast is sent on every failure path as well, so listeners always learn that
            // the check ended. Only the callback's flag tells success from failure.
            Intent intent = new Intent(TEMPLATE_CHECK_COMPLETE);
            intent.setPackage(Comm.context().getPackageName());
            context.sendBroadcast(intent);

            // NOT_FOUND counts as a finished check here too, which makes the callback's flag true
            // even though nothing was applied.
            if ((response.response_code == Response.ResponseCode.NO_ERROR) || (response.response_code == Response.ResponseCode.NOT_FOUND)) {
                inProgress = true;
            }

            callback.finished(inProgress);
        }));
    }

    private byte[] data() {
        TankList.IS_INTERNAL = false;
        byte[] buf = TankList.getGson().toJson(this).getBytes();
        TankList.IS_INTERNAL = true;
        return buf;
    }

    /**
     * syncUserTemplates - Hands the current user list to FileSync.sync. Whatever the parser
     * returns is then written into the shared user list and its file.
     */
    public static void syncUserTemplates(Context context, final Callback callback) {
        Templates user_list = Templates.user_list(context);
        System.out.println("Sync User Templates");
        user_list.templates.each(t -> {
            System.out.println(t.name);
        });
        byte[] buf = user_list.data();

        try {
            FileSync.sync(USER_FILENAME, buf, true, new FileSync.Parser() {
                @Override
                public Object parse(byte[] result) {
                    Templates templates = null;
                    try {
                        Gson gson = TankList.getGson();
                        TankList.IS_INTERNAL = false;
                        System.out.println("String : " + new String(result));
                        // On a parse failure the parser returns null, which sends the callback
                        // down its failure path.
                        templates = gson.fromJson(new String(result), Templates.class);
                        TankList.IS_INTERNAL = true;
                    } catch (Exception e) {
                        System.out.println("Failed to parse templates");

                        System.out.println(e);
                        e.printStackTrace();
                    }
                    return templates;
                }
            }, (response, callbackObject) -> {
                boolean inProgress = false;

                if (callbackObject != null) {
                    Templates templates = (Templates)callbackObject;
                    if (templates.version <= TEMPLATES_VERSION) {
                        System.out.println("Synced User Templates");
                        templates.templates.each((t) -> {
                            System.out.println(t.name);
                        });
                        Templates.user_list(context).templates = templates.templates;
                        Templates.user_list(context).version = templates.version;

                        try {
                            FileOutputStream fos;
                            // The file is written directly here instead of through save(), so the
                            // synced list is not pushed back to the server.
                            fos = context.openFileOutput(UserArchiveURL, Context.MODE_PRIVATE);

                            TankList.IS_INTERNAL = false;
                            byte[] bytes = TankList.getGson().toJson(Templates.user_list(context)).getBytes();
                            TankList.IS_INTERNAL = true;

                            fos.write(bytes);
                            fos.close();

                            Intent intent = new Intent(USER_TEMPLATE_CHECK_COMPLETE);
                            intent.setPackage(Comm.context().getPackageName());
                            context.sendBroadcast(intent);

                            callback.finished(true);
                            return;

                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                Intent intent = new Intent(USER_TEMPLATE_CHECK_COMPLETE);
                intent.setPackage(Comm.context().getPackageName());
                context.sendBroadcast(intent);

                // Unlike download, DUPLICATE_FILE is also treated as a finished check.
                if ((response.response_code == Response.ResponseCode.NO_ERROR) || (response.response_code == Response.ResponseCode.NOT_FOUND) || (response.response_code == Response.ResponseCode.DUPLICATE_FILE)) {
                    inProgress = true;
                }

                callback.finished(inProgress);

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////
    // INNER CLASSES //
    ///////////////////////////////////////

    public static class TemplatesDeserializer implements JsonDeserializer<Templates> {

        /**
         * "version" and "templates" are both required here. A missing key throws, which the
         * callers catch, so the read counts as failed.
         */
        @Override
        public Templates deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            Templates templates = new Templates();

            templates.version = jsonObject.get(KEY_VERSION).getAsInt();

            JsonArray jsonTemplates = jsonObject.getAsJsonArray(KEY_TEMPLATES);

            for (int i = 0; i < jsonTemplates.size(); i++) {
                Template t = context.deserialize(jsonTemplates.get(i), Template.class);
                templates.templates.add(t);
            }

            return templates;
        }
    }

    /**
     * TemplatesSerializer - Writes a Templates object as its version and its list of templates.
     *
     */
    public static class TemplatesSerializer implements JsonSerializer<Templates> {

        /**
         * TemplatesSerializer - The isUser flag is not written, so every parsed object starts as
         * non-user until a caller sets it.
         */
        @Override
        public JsonElement serialize(Templates src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();

            json.addProperty(KEY_VERSION, src.version);

            JsonArray jsonTemplates = new JsonArray();

            for (Template template : src.templates) {
                jsonTemplates.add(context.serialize(template));
            }

            json.add(KEY_TEMPLATES, jsonTemplates);

            return json;
        }
    }
}
