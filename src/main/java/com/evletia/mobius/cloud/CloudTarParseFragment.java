/*
 * Test screen that checks bundled tank configurations with three buttons. parse unpacks the
 * configs.tar asset into a cache subdirectory. start loads each unpacked file as TankList JSON and
 * compares its device and tank counts against how often key names occur in the raw text, printing
 * mismatches to standard output. clear deletes the unpacked files. All three share the same
 * directory, and start and clear find nothing until parse has run; each runs on the click thread
 * and ends by setting the label to "DONE".
 */
package com.evletia.mobius.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class CloudTarParseFragment extends Fragment
{
    /**
     * Built on each call from the context's cache directory, so it works only while the fragment
     * is attached.
     */
    private File Directory()
    {
        return new File(getContext().getCacheDir(), "configs");
    }

    TextView label;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_cloud_tar_parse, container, false);

        Button parse = view.findViewById(R.id.parse);
        Button start = view.findViewById(R.id.start);
        Button delete = view.findViewById(R.id.delete_button);

        label = view.findViewById(R.id.label);

        delete.setOnClickListener(v -> clear());
        parse.setOnClickListener(v -> parse());
        start.setOnClickListener(v -> start());

        return view;
    }

    private void clear()
    {
        label.setText("");

        // getFiles returns plain files only, so subdirectories stay in place after the files are
        // deleted.
        List<File> files = getFiles(Directory());

        for (int i = 0; i < files.size(); i++)
            files.get(i).delete();

        getActivity().runOnUiThread(() -> label.setText("DONE"));
    }

    private void parse()
    {
        label.setText("");

        try
        {
            File outputDir = Directory();
            // File.delete removes only an empty directory, so files from an earlier run survive
            // and mkdir then just fails on the existing directory.
            outputDir.delete();
            outputDir.mkdir();
            System.out.println(outputDir.getPath());

            InputStream is = getResources().getAssets().open("configs.tar");
            TarInputStream tis = new TarInputStream(is);

            TarEntry entry;
            while ((entry = tis.getNextEntry()) != null)
            {
                // Entry names are cut down to their digits: characters other than digits and dots
                // go first, then the dots, e.g. "configs/1234.json" becomes "1234". Entries with
                // no digits end up empty and are skipped, and entries sharing the same digits
                // write to the same file.
                String name = entry.getName().replaceAll("[^\\d.]", "").replaceAll(Pattern.quote("."), "");

                System.out.println(name);

                if (!name.isEmpty() && !name.equals("."))
                {
                    byte data[] = new byte[2048];

                    File outputFile = new File(outputDir, name);
                    // createNewFile returns false for an existing file, but FileOutputStream
                    // truncates it anyway, so the entry replaces any earlier content.
                    outputFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos);

                    int count;
                    // Copies the current tar entry in chunks of up to 2048 bytes.
                    while ((count = tis.read(data)) != -1)
                        dest.write(data, 0, count);

                    dest.flush();
                    dest.close();
                }
            }

            tis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        getActivity().runOnUiThread(() -> label.setText("DONE"));
    }

    private void start()
    {
        label.setText("");

        String errorString = "";

        List<File> files = getFiles(Directory());

        System.out.println("File Count: " + files.size());

        int noDevices = 0;

        // At most 100000 files are checked, with progress printed every 100.
        for (int i = 0; i < Math.min(files.size(), 100000); i++)
        {
            File file = files.get(i);

            if (i % 100 == 0)
                System.out.println(i + "/" + files.size());

            try
            {
                FileInputStream is = new FileInputStream(file);
                // For a local file available() gives its remaining length, so the buffer matches
                // the file. An empty file reads 0 bytes and is skipped by the count check.
                byte[] data = new byte[is.available()];
                int count = is.read(data);
                is.close();

                if (count > 0)
                {
                    String content = new String(data);

                    // The static flag is false only around this one fromJson call and is set back
                    // to true straight after.
                    TankList.IS_INTERNAL = false;
                    TankList tankList = TankList.getGson().fromJson(content, TankList.class);
                    TankList.IS_INTERNAL = true;

                    // split length minus one counts occurrences, e.g. a text holding
                    // "serialNumber" three times between other text splits into 4 pieces, giving
                    // 3. split drops trailing empty strings, so an occurrence at the very end
                    // would not be counted.
                    int target = content.split("serialNumber").length - 1;
                    int tankTarget = content.split("devices").length - 1;

                    // noDevices counts files rather than tanks: it rises by at most one per file,
                    // and the total is printed as "Zero Tanks".
                    if (tankList.tanks.contains(tank -> tank.devices.size() == 0))
                        noDevices++;

                    // Looking for all Devices within tanks
                    int devices = tankList.allDevices().size();

                    // Each mismatch is printed at once and also collected into errorString, which
                    // is printed after the loop.
                    if (target != devices)
                    {
                        System.out.println(file.getName() + " Device Target: " + target + " | Actual: " + devices);
                        errorString += file.getName() + " Device Target: " + target + " | Actual: " + devices + "\n";
                    }

                    if (tankTarget != tankList.count())
                    {
                        System.out.println(file.getName() + " Tank Target: " + tankTarget + " | Actual: " + tankList.count());
                        errorString += file.getName() + " Tank Target: " + tankTarget + " | Actual: " + tankList.count() + "\n";
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        System.out.println("Zero Tanks: " + noDevices);
        System.out.println(errorString);

        getActivity().runOnUiThread(() -> label.setText("DONE"));
    }

    private List<File> getFiles(File dir)
    {
        // listFiles returns null when the directory does not exist or is not a directory, so the
        // result is then an empty list.
        List<File> files = new List<>();
        File listFile[] = dir.listFiles();

        // The directory does not exist until the archive has been parsed
        if (listFile == null)
            return files;

        for (File file : listFile)
        {
            // Recurses into subdirectories, so the result holds files at any depth but no
            // directories.
            if (file.isDirectory())
                files.addAll(getFiles(file));
            else
                files.add(file);
        }

        return files;
    }
}
