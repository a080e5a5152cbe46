/*
 * Wraps the server's user endpoints: each public method fills loopj RequestParams, posts them
 * through the shared ApiClient singleton (login asks it for a token instead), and reports back
 * through the caller's handler. Most methods wrap that handler in an anonymous ApiResponseHandler
 * that reads the Gson-parsed response map. Inside that wrapper, a non-empty server error list and
 * a transport failure both reach the caller as onFailure with plain message texts, while a missing
 * or malformed payload reaches it as onFailure with Base.getApiError(). A parse exception goes to
 * Base.reportCrash, and the broken piece is then treated as absent instead of aborting the
 * callback. Apart from the lazily created singleton, the class keeps no state between calls.
 */
package com.obberix.app.modules.users.api;

import android.graphics.Bitmap;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.User;
import com.obberix.app.modules.users.models.UserType;
import com.obberix.application.Base;
import com.obberix.application.fieldeditor.BaseField;
import com.obberix.application.fieldeditor.FieldFabric;
import com.obberix.application.fieldeditor.Section;
import com.obberix.application.models.Language;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Работа со списком пользователей
 */
public class UsersApiClient {

  /**
   * Sole shared instance. It stays null until the first getInstance call and is never replaced
   * after that.
   */
  private static UsersApiClient instance = null;

  private static final String ERROR_API_GID = "USERS_API";

  /**
   * Server method names passed to ApiClient.post. changePassword and changeEmail both use
   * settingsMethod and are told apart only by the flag they send; saveSection and save both use
   * saveMethod and are told apart by the section they send.
   */
  private static final String getMapMethod = "users/getMap";
  private static final String searchMethod = "users/search";
  private static final String saveMethod = "users/save";
  private static final String restoreMethod = "users/restore";
  private static final String registerMethod = "users/registration";
  private static final String profileMethod = "users/profile";
  private static final String logoutMethod = "users/logout";
  private static final String viewMethod = "users/view";
  private static final String settingsMethod = "users/settings";
  private static final String confirmMethod = "users/confirm";
  private static final String availableUserActivateInSearchMethod = "users/available_user_activate_in_search";
  private static final String activateUserActivateInSearchMethod = "users/activate_user_activate_in_search";

  /**
   * Paging defaults. The no-filter getUsers without a page uses both; the overloads that take a
   * page use only perPageDefault.
   */
  private static final int pageDefault=1;
  private static final int perPageDefault=12;

  /**
   * Synchronized so that two threads racing on the first call cannot each build an instance.
   */
  public static synchronized UsersApiClient getInstance(){
    if(instance==null) instance=new UsersApiClient();
    return instance;
  }

  /**
   * Список пользователей без фильтра
   * @param page Страница выборки
   * @param response Прием ответа
   */
  public void getUsers(int page, final UsersResponseHandler response){
    // With an empty criteria map the request carries only the paging fields.
    getUsers(new HashMap<String,String>(),page,perPageDefault,response);
  }

  /**
   * Список пользователей по переданным критериям
   * @param params Параметры выборки
   * @param page Страница выборки
   * @param response Прием ответа
   */
  public void getUsers(HashMap<String,String> params, int page, final UsersResponseHandler response){
    getUsers(params,page,perPageDefault,response);
  }
  /**
   * Список пользователей по переданным критериям
   * @param params Параметры выборки
   * @param page Страница выборки
   * @param per_page Количество записей на странице
   * @param response Прием ответа
   */
  public void getUsers(HashMap<String,String> params, int page,int per_page, final UsersResponseHandler response){
    // Criteria are copied verbatim as request fields, then the page number and page size are added
    // as "page" and "items_on_page".
    RequestParams request_params=new RequestParams();
    /* Экспорт критериев выборки */
    for(Map.Entry<String,String> param:params.entrySet()) request_params.put(param.getKey(),param.getValue());
    request_params.put("page",page);
    request_params.put("items_on_page",per_page);
    ApiClient.getInstance().post(searchMethod,request_params,new ApiResponseHandler(){
      @Override
      public void onSuccess(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings) {
        // A success callback that carries server errors is still a failure for the caller, handled
        // by the else branch below.
        if(errors.isEmpty()){
          // The payload must be a JSON object, which Gson parses into a LinkedTreeMap; anything
          // else, or no "data" key, ends in the generic API error.
          if(data.containsKey("data")&&data.get("data")instanceof LinkedTreeMap) {
            Map<String, Object> items,page_data;
            try {
              items = (Map<String, Object>) data.get("data");
            } catch (Exception ex) {
              items = null;
              Base.reportCrash(ex);
            }
            // An empty map replaces a failed cast so that the lookups below need no null checks.
            if(items==null) items=new LinkedTreeMap<String,Object>();
            // total_rows stays 0 when page_data or its total_rows entry is missing or cannot be
            // parsed, and that sends the empty-result branch.
            int total_rows=0;
            if(items.containsKey("page_data")&&items.get("page_data")instanceof LinkedTreeMap) {
              try {
                page_data = (Map<String, Object>) items.get("page_data");
              } catch (Exception ex) {
                page_data = null;
                Base.reportCrash(ex);
              }
              if(page_data==null) page_data=new LinkedTreeMap<String,Object>();
              if(page_data.containsKey("total_rows")){
                try{total_rows=Utils.toInt(page_data.get("total_rows"));}catch(Exception ex){Base.reportCrash(ex);}
              }
            }
            // A zero total answers with an empty array and count 0, even if a "users" list came
            // back. Both onSuccess overloads are called, so a handler overrides whichever one it
            // needs.
            if(total_rows==0){
              response.onSuccess(new User[0]);
              response.onSuccess(new User[0],0);
            } else {
              ArrayList<Map<String, Object>> users = null;
              // A missing or non-list "users" entry becomes an empty list. With a non-zero total,
              // the caller then gets zero users alongside that total.
              if(items.containsKey("users")&&items.get("users") instanceof ArrayList) {
                try {
                  users = (ArrayList<Map<String, Object>>) items.get("users");
                } catch (Exception ex) {
                  users = null;
                  Base.reportCrash(ex);
                }
              }
              if (users == null) users = new ArrayList<Map<String, Object>>();
              ArrayList<User> listUsers=new ArrayList<>();
              // Each record is loaded on its own, and one that throws is reported and skipped. For
              // example, 12 records with one bad one and total_rows 25 give 11 users and a count
              // of 25.
              for (Map<String, Object> userMap:users) {
                User user = new User();
                try {
                  listUsers.add(user.load(userMap));
                } catch (Exception ex) {
                  Base.reportCrash(ex);
                }
              }
              // users and items are the same objects held inside the response map, so clearing
              // them empties that map's content before super.onSuccess receives it.
              users.clear();
              // Both overloads are called in turn: first the array alone, then the array with the
              // server's total row count for paging.
              response.onSuccess(listUsers.toArray(new User[listUsers.size()]));
              response.onSuccess(listUsers.toArray(new User[listUsers.size()]),total_rows);
              listUsers.clear();
            }
            items.clear();
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text=new ArrayList<String>();
          for(ApiMessage error:errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        // The base handler runs only after the caller has been notified, on every branch above.
        super.onSuccess(data,errors,warnings);
      }
      @Override
      public void onFailure(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings) {
        ArrayList<String> errors_text=new ArrayList<String>();
        for(ApiMessage error:errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data,errors,warnings);
      }
    });
  }

  /**
   * Список пользователей без фильтра
   * @param response Прием ответа
   */
  public void getUsers(final UsersResponseHandler response){
    getUsers(new HashMap<String,String>(),pageDefault,perPageDefault,response);
  }

  /**
   * Авторизация пользователя
   * @param login Логин
   * @param password Пароль
   * @param response Прием ответа
   */
  public void login(final String login,final String password,final UsersResponseHandler response){
    // Credentials go to ApiClient.requestToken rather than to a users/ method, so no RequestParams
    // are built here.
    ApiClient.getInstance().requestToken(login,password,new ApiResponseHandler(){
      @Override
      public void onFinish(){
        response.onFinish();
        super.onFinish();
      }
      @Override
      public void onSuccess(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings)
      {
        // No errors means the token request succeeded. The caller gets a bare onSuccess with no
        // user data.
        if(errors.isEmpty()){
          response.onSuccess();
        } else {
          ArrayList<String> errors_text=new ArrayList<String>();
          for(ApiMessage error:errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data,errors,warnings);
      }
      @Override
      public void onFailure(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings)
      {
        ArrayList<String> errors_text=new ArrayList<String>();
        for(ApiMessage error:errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data,errors,warnings);
      }
    });
  }

  /**
   * Завершение работы пользователя
   * @param response Прием ответа
   */
  public void logout(final UsersResponseHandler response){
    // Logout sends no fields.
    ApiClient.getInstance().post(logoutMethod,new RequestParams(),new ApiResponseHandler(){
      @Override
      public void onSuccess(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings) {
        // Stored logins are reset only when the server reports no errors, and before the caller's
        // onSuccess, so the handler already sees the reset state.
        if (errors.isEmpty()) {
          ApiClient.resetLogins();
          response.onSuccess();
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data,errors,warnings);
      }
      @Override
      public void onFailure(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data,errors,warnings);
      }
    }
    );
  }

  /**
   * Информация о пользователе
   * @param user_id Номер пользователя
   * @param response Прием ответа
   */
  public void getUser(int user_id,final ApiResponseHandler response) {
    // The caller's own ApiResponseHandler is passed straight to ApiClient, so the raw map from
    // users/getMap reaches the caller unparsed. The id travels under "user_id", unlike the other
    // getUser overload.
    RequestParams params=new RequestParams();
    params.put("user_id",user_id);
    ApiClient.getInstance().post(getMapMethod,params,response); /* Сразу в приложение */
  }

  /**
   * Профиль пользователя с разделами
   * @param id Номер пользователя
   * @param response Прием ответа
   */
  public void getUser(int id,final UsersResponseHandler response){
    // The id travels under "id" to users/view. The reply is parsed into a User plus its profile
    // Sections.
    RequestParams params=new RequestParams();
    params.put("id",id);
    ApiClient.getInstance().post(viewMethod,params,new ApiResponseHandler(){
      @Override
      public void onSuccess(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings) {
        if(errors.isEmpty()){
          if(data.containsKey("data")&&data.get("data") instanceof LinkedTreeMap) {
            Map<String, Object> user_data,sections_data;
            try {
              user_data = (Map<String, Object>) data.get("data");
            } catch (Exception ex) {
              user_data = null;
              Base.reportCrash(ex);
            }
            if(user_data==null) user_data=new LinkedTreeMap<String,Object>();
            // The "user" object is required. Without it, the else branch below fails with an empty
            // message list.
            if(user_data.containsKey("user")&&user_data.get("user") instanceof LinkedTreeMap) {
              User user = new User();
              try {
                user.load((Map<String, Object>) user_data.get("user"));
              } catch (Exception ex) {
                Base.reportCrash(ex);
              }
              // An id of 0 after loading means the record could not be read or carried no id. This
              // case is reported as a failure with no messages, not as a generic API error.
              if(user.getId()==0){
                response.onFailure(new String[0]);
              } else {
                // Sections are optional. A missing or non-object "sections" entry yields an empty
                // Section array, not a failure.
                if(user_data.containsKey("sections")&&user_data.get("sections")instanceof LinkedTreeMap) {
                  try {
                    sections_data = (Map<String, Object>) user_data.get("sections");
                  } catch (Exception ex) {
                    sections_data = null;
                    Base.reportCrash(ex);
                  }
                } else {
                  sections_data=null;
                }
                if(sections_data==null) sections_data=new LinkedTreeMap<String,Object>();
                ArrayList<Section> sections=new ArrayList<Section>();
                // Only the map values are used, each loaded into its own Section; the keys are
                // ignored. A section that throws is reported and left out.
                for(Map.Entry<String,Object> section_data : sections_data.entrySet()){
                  try {
                    sections.add(new Section().load((Map<String, Object>) section_data.getValue()));
                  } catch (Exception ex) {
                    Base.reportCrash(ex);
                  }
                }
                sections_data.clear();
                // The user is passed alone first, then again with its sections, so a handler can
                // override either onSuccess form.
                response.onSuccess(user);
                response.onSuccess(user,sections.toArray(new Section[sections.size()]));
                sections.clear();
              }
            } else {
              response.onFailure(new String[0]);
            }
            // Clears the map held inside the response before super.onSuccess sees it.
            user_data.clear();
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text=new ArrayList<String>();
          for(ApiMessage error:errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data,errors,warnings);
      }
      @Override
      public void onFailure(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data,errors,warnings);
      }
    });
  }


  /**
   * Запрос пароля
   * @param email Адрес электронной почты
   * @param response Прием ответа
   */
  public void restore(final String email,final UsersResponseHandler response){
    RequestParams params=new RequestParams();
    // The address is sent as given, with no local check.
    params.put("email",email);
    ApiClient.getInstance().post(restoreMethod,params,new ApiResponseHandler(){
      @Override
      public void onSuccess(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        if(errors.isEmpty()){
          // A "messages" list is required for success, and its texts go to the caller. Without it
          // the generic API error is returned.
          if(data.containsKey("messages")&&data.get("messages")instanceof ArrayList) {
            ArrayList<String> messages;
            try {
              messages = (ArrayList<String>) data.get("messages");
            } catch (Exception ex) {
              messages=new ArrayList<String>();
              Base.reportCrash(ex);
            }
            // If the cast fails, an empty list is used, so the caller still gets onSuccess with no
            // texts.
            response.onSuccess(messages.toArray(new String[0]));
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data,errors,warnings);
      }
      @Override
      public void onFailure(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data,errors,warnings);
      }
    });
  }

  /**
   * Регистрация нового пользователя
   * @param user_data Данные о пользователе из формы
   * @param response Прием ответа
   */
  public void register(HashMap<String,String> user_data,final UsersResponseHandler response){
    // Every form entry becomes a request field under its own key.
    RequestParams params=new RequestParams();
    for(Map.Entry<String,String> data:user_data.entrySet()) params.put(data.getKey(),data.getValue());
    params.put("repassword",user_data.get("password")); /* Проверка повтора пароля */
    ApiClient.getInstance().post(registerMethod,params,new ApiResponseHandler(){
      @Override
      public void onSuccess(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        if(errors.isEmpty()){
          // The server's "code" is required. It is turned into a string and passed to the caller
          // as the result type, alongside any messages.
          if(data.containsKey("code")){
            String type=Utils.toString(data.get("code"));
            ArrayList<String> messages=new ArrayList<String>();
            // Messages are optional. The list starts empty and stays empty if "messages" is
            // missing or its cast throws.
            if(data.containsKey("messages")&&data.get("messages")instanceof ArrayList) {
              try {
                messages=(ArrayList<String>)data.get("messages");
              } catch (Exception ex) {
                Base.reportCrash(ex);
              }
            }
            response.onSuccess(type,messages.toArray(new String[messages.size()]));
            messages.clear();
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data,errors,warnings);
      }
      @Override
      public void onFailure(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data,errors,warnings);
      }
    });
  }

  /**
   * Раздел информации о пользователе
   * @param section Название раздела
   * @param response Прием ответа
   */
  public void getSection(final String section,final UsersResponseHandler response){
    RequestParams params=new RequestParams();
    // The profile always belongs to the signed-in user: its id is read from Settings and the
    // language id from Language, both converted with Utils.toInt. The caller chooses only the
    // section name.
    params.put("id",Utils.toInt(Settings.getInstance().getUserData().get("id")));
    params.put("section",section);
    params.put("lang_id",Utils.toInt(Language.getInstance().get().get("id")));
    ApiClient.getInstance().post(profileMethod,params,new ApiResponseHandler(){
      @Override
      public void onSuccess(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        if(errors.isEmpty()){
          if(data.containsKey("data")&&data.get("data") instanceof LinkedTreeMap) {
            Map<String, Object> fields_data,items;
            try {
              items = (Map<String, Object>) data.get("data");
            } catch (Exception ex) {
              items = null;
              Base.reportCrash(ex);
            }
            if(items==null) items=new LinkedTreeMap<String,Object>();
            // "fields_data" is required inside "data". If it is missing, the call fails with the
            // generic API error even though "data" itself was valid.
            if(items.containsKey("fields_data")&&items.get("fields_data")instanceof LinkedTreeMap) {
              try {
                fields_data = (Map<String, Object>) items.get("fields_data");
              } catch (Exception ex) {
                fields_data = null;
                Base.reportCrash(ex);
              }
              if(fields_data==null) fields_data=new LinkedTreeMap<String,Object>();
              ArrayList<BaseField> fields=new ArrayList<BaseField>();
              // Each value is built into a field by FieldFabric.loadField, and the keys are
              // ignored. A field that throws is reported and left out of the array.
              for(Map.Entry<String,Object> field_data : fields_data.entrySet()){
                try {
                  fields.add(FieldFabric.loadField((Map<String, Object>) field_data.getValue()));
                } catch (Exception ex) {
                  Base.reportCrash(ex);
                }
              }
              fields_data.clear();
              // The caller gets the fields as an array, in the order the map iterates.
              response.onSuccess(fields.toArray(new BaseField[fields.size()]));
              fields.clear();
            } else {
              response.onFailure(Base.getApiError());
            }
            items.clear();
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data,errors,warnings);
      }
      @Override
      public void onFailure(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data,errors,warnings);
      }
    });
  }

  /**
   * Обновление раздела информации о пользователе
   * @param recordId Номер записи (передается, если больше 0)
   * @param section Раздел
   * @param fields Поля раздела
   * @param response Прием ответа
   */
  public void saveSection(int recordId, final String section,final BaseField[] fields,final UsersResponseHandler response){
    RequestParams params=new RequestParams();
    // The section name tells users/save which part of the profile the fields belong to.
    params.put("section",section);
    // Zero or negative recordId sends no "id" at all.
    if(recordId>0) params.put("id",recordId);
    // Each field is sent under its getField() key with getCodeValue() as the value. An empty array
    // sends only the section and the optional id.
    for(BaseField field:fields) params.put(field.getField(),field.getCodeValue());
    ApiClient.getInstance().post(saveMethod,params,new ApiResponseHandler(){
      @Override
      public void onSuccess(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        if(errors.isEmpty()){
          response.onSuccess();
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data,errors,warnings);
      }
      @Override
      public void onFailure(Map<String,Object> data,ArrayList<ApiMessage> errors,ArrayList<ApiMessage> warnings){
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data,errors,warnings);
      }
    });
  }

  /* Сохранение профиля пользователя */
  public void save(User user,final UsersResponseHandler response){
    RequestParams params=new RequestParams();
    params.put("section","personal"); /* Данный метод работает только для данного раздела */
    // As in saveSection, an id of 0 or less leaves "id" out of the request.
    int user_id=user.getId();
    if(user_id>0) params.put("id",user_id);
    UserType looking_for=user.getLookingFor(); /* Выбор типа пользователя */
    // Optional values are sent only when set. A null or empty code, nickname or country is left
    // out, and an age, region or city of 0 or less is left out too.
    if(looking_for!=null&&!looking_for.getCode().isEmpty()) params.put("looking_user_type",looking_for.getCode());
    String nickname=user.getNickname();
    if(nickname!=null&&!nickname.isEmpty()) params.put("nickname",nickname);
    String first_name=user.getFirstName();
    // First name and surname are sent whenever they are non-null, even when empty, so an empty
    // string does reach the server, unlike an empty nickname.
    if(first_name!=null) params.put("fname",first_name);
    String surname=user.getSurname();
    if(surname!=null) params.put("sname",surname);
    int age_min=user.getAgeMin();
    // Age limits of 0 are left out. For example, age_min 0 and age_max 35 sends only "age_max".
    if(age_min>0) params.put("age_min",age_min);
    int age_max=user.getAgeMax();
    if(age_max>0) params.put("age_max",age_max);
    String country_code=user.getCountryCode();
    if(country_code!=null&&!country_code.isEmpty()) params.put("id_country",country_code);
    int region_id=user.getRegionId();
    if(region_id>0) params.put("id_region",region_id);
    int city_id=user.getCityId();
    if(city_id>0) params.put("id_city",city_id);
    Boolean user_icon_delete=user.getIconDelete();
    // The delete flag is sent as the string "1" and only when it is set; otherwise no field is
    // sent for it.
    if(user_icon_delete) params.put("user_icon_delete","1");
    Bitmap bitmap=user.getIcon().getImage(); /* Файл изображения */
    // The image is uploaded only when a bitmap exists, deletion is not requested and
    // needSaveUserLogo is set. It is PNG-encoded by Base.asByteArray and sent as file image.png
    // with MIME type image/png. When deletion is requested, any bitmap present is not uploaded.
    if(bitmap!=null&&!user_icon_delete&&user.needSaveUserLogo)
      params.put("user_icon",Base.asByteArray(bitmap, Bitmap.CompressFormat.PNG),"image.png","image/png");

    /* Отправка запроса на сохранение */
    ApiClient.getInstance().post(saveMethod,params,new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        if (errors.isEmpty()) {
          response.onSuccess();
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data, errors, warnings);
      }
      @Override
      public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data, errors, warnings);
      }
    });
  }

  /* Изменение пароля пользователя из профиля */
  public void changePassword(final String password, final String repassword, final UsersResponseHandler response) {
    /* Параметры запроса */
    RequestParams params=new RequestParams();
    // Here both entries go to the server as typed, so the repeat check compares two separate user
    // inputs, unlike register, which copies the password.
    params.put("password", password);
    params.put("repassword", repassword);
    params.put("password_save", true); // Команда - изменить пароль
    /* Отправка запроса на сохранение пароля */
    ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        if (errors.isEmpty()) {
          // Success requires a "messages" list. A reply with no errors and no messages is still
          // reported as the generic API error.
          if (data.containsKey("messages") && data.get("messages") instanceof ArrayList) {
            ArrayList<String> messages;
            try {
              messages = (ArrayList<String>) data.get("messages");
            } catch (Exception ex) {
              messages = null;
              Base.reportCrash(ex);
            }
            if (messages == null) messages = new ArrayList<String>();
            response.onSuccess(messages.toArray(new String[messages.size()]));
            messages.clear();
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data, errors, warnings);
      }
      @Override
      public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data, errors, warnings);
      }
    });
  }

  /* Изменение адреса электронной почты пользователя */
  public void changeEmail(final String email, final UsersResponseHandler response){
    /* Параметры запроса */
    RequestParams params=new RequestParams();
    // The new address is sent together with the contact_save flag to the same settings method that
    // changePassword uses.
    params.put("email", email);
    params.put("contact_save", true); // Команда - изменить адрес почты
    /* Отправка запроса на сохранение адреса почты */
    ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        if (errors.isEmpty()) {
          // Same reply handling as changePassword: the texts from "messages" go to onSuccess, and
          // if the list is missing the generic API error is returned.
          if (data.containsKey("messages") && data.get("messages") instanceof ArrayList) {
            ArrayList<String> messages;
            try {
              messages = (ArrayList<String>) data.get("messages");
            } catch (Exception ex) {
              messages = null;
              Base.reportCrash(ex);
            }
            if (messages == null) messages = new ArrayList<String>();
            response.onSuccess(messages.toArray(new String[messages.size()]));
            messages.clear();
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data, errors, warnings);
      }
      @Override
      public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data, errors, warnings);
      }
    });
  }

  /**
   * Sends the code as given to users/confirm. The reply is handled like changePassword: the
   * message texts go to onSuccess, or the generic API error if "messages" is missing.
   */
  public void confirm(final String code, final UsersResponseHandler response) {
    /* Параметры запроса */
    RequestParams params=new RequestParams();
    params.put("code", code);
    /* Отправка запроса на подтверждение */
    ApiClient.getInstance().post(confirmMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        if (errors.isEmpty()) {
          if (data.containsKey("messages") && data.get("messages") instanceof ArrayList) {
            ArrayList<String> messages;
            try {
              messages = (ArrayList<String>) data.get("messages");
            } catch (Exception ex) {
              messages = null;
              Base.reportCrash(ex);
            }
            if (messages == null) messages = new ArrayList<String>();
            response.onSuccess(messages.toArray(new String[messages.size()]));
            messages.clear();
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
        }
        super.onSuccess(data, errors, warnings);
      }
      @Override
      public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data, errors, warnings);
      }
    });
  }

  /**
   * Sends no fields. The reply's data.available flag is read and passed to onSuccess as a boolean.
   */
  public void availableUserActivateInSearch(final UsersResponseHandler response) {
    /* Параметры запроса */
    RequestParams params = new RequestParams();
    /* Отправка запроса */
    ApiClient.getInstance().post(availableUserActivateInSearchMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        if (errors.isEmpty()) {
          if (data.containsKey("data") && data.get("data") instanceof LinkedTreeMap) {
            Map<String, Object> user_data;
            try {
              user_data = (Map<String, Object>) data.get("data");
            } catch (Exception ex) {
              user_data = null;
              Base.reportCrash(ex);
            }
            if(user_data==null) user_data=new LinkedTreeMap<String,Object>();
            // "available" is converted with Utils.toBoolean. If the key is missing, the call fails
            // with the generic API error instead of defaulting to false.
            if (user_data.containsKey("available")) {
              boolean available = Utils.toBoolean(user_data.get("available"));
              response.onSuccess(available);
            } else {
              response.onFailure(Base.getApiError());
            }
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data, errors, warnings);
      }
      @Override
      public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data, errors, warnings);
      }
    });
  }

  /**
   * Sends no fields to the activate method. The reply is reduced to a single boolean from two of
   * its flags.
   */
  public void activateUserActivateInSearch(final UsersResponseHandler response) {
    /* Параметры запроса */
    RequestParams params = new RequestParams();
    /* Отправка запроса */
    ApiClient.getInstance().post(activateUserActivateInSearchMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        if (errors.isEmpty()) {
          if (data.containsKey("data") && data.get("data") instanceof LinkedTreeMap) {
            Map<String, Object> user_data;
            try {
              user_data = (Map<String, Object>) data.get("data");
            } catch (Exception ex) {
              user_data = null;
              Base.reportCrash(ex);
            }
            if(user_data==null) user_data=new LinkedTreeMap<String,Object>();
            // Both flags must be present. If either is missing, the call fails with the generic
            // API error.
            if (user_data.containsKey("content_buy_block") && user_data.containsKey("available")) {
              // The result is true only when content_buy_block is true and available is false. For
              // example, block true and available false gives true, while block true and available
              // true gives false.
              boolean result_buy = (Utils.toBoolean(user_data.get("content_buy_block")) && !Utils.toBoolean(user_data.get("available")));
              response.onSuccess(result_buy);
            } else {
              response.onFailure(Base.getApiError());
            }
          } else {
            response.onFailure(Base.getApiError());
          }
        } else {
          ArrayList<String> errors_text = new ArrayList<String>();
          for (ApiMessage error : errors) errors_text.add(error.getText());
          response.onFailure(errors_text.toArray(new String[errors_text.size()]));
          errors_text.clear();
        }
        super.onSuccess(data, errors, warnings);
      }
      @Override
      public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
        ArrayList<String> errors_text = new ArrayList<String>();
        for (ApiMessage error : errors) errors_text.add(error.getText());
        response.onFailure(errors_text.toArray(new String[0]));
        super.onFailure(data, errors, warnings);
      }
    });
  }

}
