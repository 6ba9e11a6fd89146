package com.dalrotor.scannertool.locker;

import android.util.Log;

import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.dao.RiskAppHashDao;
import com.dalrotor.scannertool.util.DateUtils;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * OkHttp callback for the upload request. It runs on an OkHttp worker thread, not the main thread.
 */
final class UploadScanResultManager$1 implements Callback {

  @Override
  public void onFailure(Call call, IOException exception) {
    Logger.e("UploadScanResultManager", "send fail." + exception.getMessage());
  }

  @Override
  public void onResponse(Call call, Response response) throws IOException {
    // A response body can be read only once, so it is read into a string before parsing and
    // logging.
    String body = response.body().string();
    Log.d("UploadScanResultManager", "response is: " + body);
    UploadScanResultManager.parseServerResponse(body);
    if (response.isSuccessful()) {
      // The upload day is stored only on a successful HTTP status. Failures keep the previous day.
      UploadScanResultManager.lastUploadDay = DateUtils.getDateStringForToday();
      PreferenceManager.setString("day_of_virus_upload", UploadScanResultManager.lastUploadDay);
      Log.d("UploadScanResultManager", "send request successfully.");
      Headers headers = response.headers();
      for (int i = 0; i < headers.size(); i++) {
        Log.d("UploadScanResultManager", headers.name(i) + ": " + headers.value(i));
      }
      // Loaded apps are recorded only after a successful response.
      Iterator<String> iterator = UploadScanResultManager.loadedApps.iterator();
      while (iterator.hasNext()) {
        String app = iterator.next();
        RiskAppHashDao.addLoadedApp(app);
      }
    } else {
      Log.d("UploadScanResultManager", "fail from onResponse.");
    }
  }
}
