/*
 * Runnable that builds a news query URL from the game's store name, its package name and language
 * code, opens an HTTP connection, reads up to 256 bytes of the reply into a local buffer, and then
 * disconnects. Each exception is caught inside run, so a thread running it ends without throwing.
 */
package com.prilanor.swampdefenselite;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class NewsFetcher
  implements Runnable
{
  private SwampDefenseLite game;

  NewsFetcher(SwampDefenseLite instance)
  {
    this.game = instance;
  }

  @Override
  public final void run()
  {
    try
    {
      // This local holds the package name and shadows the field, which is reached as this.game.
      String game = getClass().getPackage().getName();

      StringBuilder params = new StringBuilder();
      params.append("http://news.example/client/news.php?");
      params.append("platform=");
      params.append(this.game.storeName);
      params.append("&game=");
      params.append(game);
      params.append("&language=");
      params.append(this.game.languageCode);
      params.append("&clientNewsId=");
      params.append("0");

      HttpURLConnection conn = (HttpURLConnection)new URL(params.toString()).openConnection();
      try
      {
        // A single read fills at most 256 bytes; a failure here is caught so that the disconnect
        // below still runs.
        BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
        byte[] data = new byte[256];
        stream.read(data);
      }
      catch (Exception ignored){}

      conn.disconnect();
    } catch (Exception ignored) {
    }
  }
}
