// Stand-in for the app's backend (test support, not the real server): an in-memory HTTP server that
// answers the requests the app posts to its Interface URL, seeded from stubs/fixture/backend.json.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Every request is a multipart field `Request` holding a JSON message whose ClassIdentifier names
 * the request; an upload adds the file part `uploadedfile`. Replies are JSON messages or raw file
 * bytes (404 when there is no such file). Users and messages carry the revision of their last
 * change; the sync Timestamps are that revision. The fixture uses the reply keys for what is
 * copied into replies (project, questions) and PascalCase keys for the rest.
 */
public class BackendServer
{
    private static final String FixtureFileName = "backend.json";
    private static final String[] PackageFileNames = {"data.xml", "system.xml", "project.xml"};
    private static final int ActionShare = 1003;
    private static final int MetadataMail = 5;
    /**
     * Groups and the QR text are managed by the server; a profile save does not change them.
     */
    private static final Set<Integer> MetadataServerIds = Set.of(16, 50);
    private static final String PasswordCharacters = "abcdefghijkmnpqrstuvwxyzACDEFGHJKLMNPQRSTUVWXYZ23456789";

    public record PasswordMail(int userId, String mail, String password)
    {
    }

    private static final class Project
    {
        int _id;
        JsonObject _fixture;
        File _packageDirectory;
        int _packageRev;
        byte[] _packageZip;
    }

    private static final class User
    {
        int _id;
        String _identifier;
        String _loginName;
        String _password;
        int _roleId;
        boolean _isConfirmed;
        boolean _isDeleted;
        List<Integer> _projectIds = new ArrayList<>();
        String _photoHash;
        Map<Integer, String> _metadata = new TreeMap<>();
        Map<String, String> _answers = new LinkedHashMap<>();
        int _rev;
    }

    private static final class Message
    {
        int _id;
        String _identifier;
        int _projectId;
        int _senderId;
        String _receiver;
        int _senderRoleId;
        int _receiverRoleId;
        int _createdOn;
        int _visibleFrom;
        String _text;
        String _resourceHash;
        JsonObject _data;
        boolean _isDeleted;
        int _rev;
    }

    private final Gson _gson = new Gson();
    private final SecureRandom _random = new SecureRandom();
    private HttpServer _server;
    private int _rev;
    private int _nextMessageId = 1;
    private int _nextResourceId = 1;
    private final List<Project> _projects = new ArrayList<>();
    private final List<User> _users = new ArrayList<>();
    private final List<Message> _messages = new ArrayList<>();
    private final List<JsonObject> _actions = new ArrayList<>();
    private final Map<String, BackendFiles.Resource> _resources = new LinkedHashMap<>();
    private final List<PasswordMail> _passwordOutbox = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        BackendServer server = start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in listening on " + server.getInterfaceURL());
    }

    /**
     * Starts a server on 127.0.0.1 with fresh state from the fixture; port 0 takes a free port.
     */
    public static BackendServer start(int port) throws IOException
    {
        BackendServer backend = new BackendServer();
        backend.load(JsonParser.parseString(new String(BackendFiles.readFixtureFile(FixtureFileName), StandardCharsets.UTF_8)).getAsJsonObject());
        backend._server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend._server.createContext("/", backend::handle);
        backend._server.start();
        return backend;
    }

    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    public String getInterfaceURL()
    {
        return "http://127.0.0.1:" + getPort() + "/Interface";
    }

    public void stop()
    {
        _server.stop(0);
    }

    //
    // Read accessors for tests
    //
    public synchronized List<PasswordMail> getPasswordOutbox()
    {
        return new ArrayList<>(_passwordOutbox);
    }

    public synchronized Map<Integer, String> getUserMetadata(int userId)
    {
        return new TreeMap<>(findUser(userId)._metadata);
    }

    public synchronized Map<String, String> getUserAnswers(int userId)
    {
        return new LinkedHashMap<>(findUser(userId)._answers);
    }

    public synchronized String getUserPhotoHash(int userId)
    {
        return findUser(userId)._photoHash;
    }

    public synchronized boolean getUserIsConfirmed(int userId)
    {
        return findUser(userId)._isConfirmed;
    }

    /**
     * Every stored message, deleted ones included, as the app receives it.
     */
    public synchronized List<JsonObject> getMessages()
    {
        List<JsonObject> messages = new ArrayList<>();
        for (Message message : _messages) messages.add(messageReply(message));
        return messages;
    }

    public synchronized List<JsonObject> getActions()
    {
        List<JsonObject> actions = new ArrayList<>();
        for (JsonObject action : _actions) actions.add(action.deepCopy());
        return actions;
    }

    /**
     * True for an uploaded file and for a project or fixture file served once.
     */
    public synchronized boolean hasResource(String hash)
    {
        return _resources.containsKey(hash);
    }

    public synchronized int getPackageRevision(int projectId)
    {
        return findProject(projectId)._packageRev;
    }

    /**
     * Rebuilds the project's package from the XML files in the directory, which also becomes a
     * place its resources are looked up in, and bumps the package revision.
     */
    public synchronized int replacePackage(int projectId, File packageDirectory)
    {
        Project project = findProject(projectId);
        setPackage(project, packageDirectory);
        return ++project._packageRev;
    }

    /**
     * Rebuilds the package from the project's current directory and bumps the revision.
     */
    public synchronized int bumpPackageRevision(int projectId)
    {
        return replacePackage(projectId, findProject(projectId)._packageDirectory);
    }

    /**
     * Stores a message from the user as their RequestMessage does; a null receiver makes it a
     * timeline post.
     */
    public synchronized JsonObject postMessage(int userId, String receiverIdentifier, String text)
    {
        User user = findUser(userId);
        JsonObject item = new JsonObject();
        item.addProperty("Identifier", java.util.UUID.randomUUID().toString());
        if (receiverIdentifier != null) item.addProperty("Receiver", receiverIdentifier);
        item.addProperty("Text", text);
        JsonObject request = new JsonObject();
        request.add("Message", item);
        return message(request, user, projectOfUser(user, 0));
    }

    /**
     * Stores a notification (no sender, SenderRoleId 4) for everyone in the project, created the
     * given seconds ago.
     */
    public synchronized void addNotification(int projectId, String text, JsonObject data, int secondsAgo)
    {
        Message message = new Message();
        message._id = _nextMessageId++;
        message._identifier = java.util.UUID.randomUUID().toString();
        message._projectId = projectId;
        message._senderRoleId = 4;
        message._createdOn = (int) (System.currentTimeMillis() / 1000) - secondsAgo;
        message._visibleFrom = message._createdOn;
        message._text = text;
        message._data = data;
        message._rev = ++_rev;
        _messages.add(message);
    }

    //
    // Seed
    //
    private void load(JsonObject fixture)
    {
        for (JsonElement element : array(fixture, "Projects"))
        {
            JsonObject item = element.getAsJsonObject();
            Project project = new Project();
            project._fixture = item;
            project._id = integer(item.getAsJsonObject("Project"), "ProjectId");
            project._packageRev = integer(item, "PackageRev");
            setPackage(project, new File(string(item, "PackageDirectory")));
            _projects.add(project);
        }
        for (JsonElement element : array(fixture, "Users"))
        {
            JsonObject item = element.getAsJsonObject();
            User user = new User();
            user._id = integer(item, "UserId");
            user._identifier = string(item, "Identifier");
            user._loginName = string(item, "LoginName");
            user._password = string(item, "Password");
            user._roleId = intOr(item, "RoleId", 0);
            user._isConfirmed = bool(item, "IsConfirmed");
            user._isDeleted = bool(item, "IsDeleted");
            for (JsonElement id : array(item, "Projects")) user._projectIds.add((int) id.getAsDouble());
            user._photoHash = string(item, "PhotoHash");
            JsonObject metadata = object(item, "Metadata");
            if (metadata != null) for (String key : metadata.keySet()) user._metadata.put(Integer.valueOf(key), metadata.get(key).getAsString());
            JsonObject answers = object(item, "Answers");
            if (answers != null) for (String key : answers.keySet()) user._answers.put(key, answers.get(key).getAsString());
            user._rev = ++_rev;
            _users.add(user);
        }
        for (JsonElement element : array(fixture, "Messages"))
        {
            JsonObject item = element.getAsJsonObject();
            Message message = new Message();
            message._id = _nextMessageId++;
            message._identifier = string(item, "Identifier");
            message._projectId = integer(item, "ProjectId");
            message._senderId = intOr(item, "Sender", 0);
            message._receiver = string(item, "Receiver");
            message._senderRoleId = intOr(item, "SenderRoleId", 0);
            message._receiverRoleId = intOr(item, "ReceiverRoleId", 0);
            message._createdOn = integer(item, "CreatedOn");
            message._visibleFrom = intOr(item, "VisibleFrom", message._createdOn);
            message._text = string(item, "Text");
            message._resourceHash = string(item, "ResourceHash");
            message._data = object(item, "Data");
            message._rev = ++_rev;
            _messages.add(message);
        }
        for (JsonElement element : array(fixture, "Actions")) _actions.add(element.getAsJsonObject());
    }

    /**
     * No package files in the directory means no package: the check answers Timestamp 0 and the
     * file request 404.
     */
    private static void setPackage(Project project, File packageDirectory)
    {
        project._packageDirectory = packageDirectory;
        project._packageZip = BackendFiles.zip(packageDirectory, PackageFileNames);
    }

    //
    // HTTP
    //
    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, BackendFiles.Part> parts = BackendFiles.parseMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            BackendFiles.Part requestPart = parts.get("Request");
            if (requestPart == null)
            {
                send(exchange, 400, null, null);
                return;
            }
            JsonObject request = JsonParser.parseString(new String(requestPart._data, StandardCharsets.UTF_8)).getAsJsonObject();
            Object reply;
            synchronized (this)
            {
                reply = dispatch(request, parts.get("uploadedfile"));
            }
            if (reply == null) send(exchange, 404, null, null);
            else if (reply instanceof byte[]) send(exchange, 200, (byte[]) reply, "application/octet-stream");
            else send(exchange, 200, _gson.toJson((JsonObject) reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            send(exchange, 500, null, null);
        }
        finally
        {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException
    {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
    }

    /**
     * A JSON reply, the bytes of a file, or null for 404.
     */
    private Object dispatch(JsonObject request, BackendFiles.Part file)
    {
        String classIdentifier = string(request, "ClassIdentifier");
        if (classIdentifier == null) return response("FTResponse", 99);
        switch (classIdentifier)
        {
            case "RequestLogin":
                return login(request);
            case "RequestPassword":
                return password(request);
            case "RequestUser":
            case "RequestUserUpdate":
            case "RequestResourceUpload":
            case "RequestResource":
            case "RequestProjectPackage":
            case "RequestMessages":
            case "RequestMessage":
            case "RequestUsers":
            case "RequestShares":
            case "RequestPictures":
            case "RequestAction":
                break;
            default:
                return response("FTResponse", 99);
        }

        // no session: the UserId in the request is the identity; 1 = unknown user, 2 = no access
        User user = findUser(intOr(request, "UserId", 0));
        Project project = user == null ? null : projectOfUser(user, intOr(request, "ProjectId", 0));
        int status = user == null ? 1 : user._isDeleted || project == null ? 2 : 0;
        if (status != 0)
        {
            if (classIdentifier.equals("RequestUser") || classIdentifier.equals("RequestUserUpdate")) return response("ResponseUser", status);
            if (classIdentifier.equals("RequestResource") || (classIdentifier.equals("RequestProjectPackage") && bool(request, "IsFileRequest"))) return null;
            return response("FTResponse", status);
        }

        switch (classIdentifier)
        {
            case "RequestUser":
                return userReply(user, project, true);
            case "RequestUserUpdate":
                return userUpdate(request, user, project);
            case "RequestResourceUpload":
                return upload(file);
            case "RequestResource":
                return resource(request);
            case "RequestProjectPackage":
                return projectPackage(request, project);
            case "RequestMessages":
                return messages(request, user, project);
            case "RequestMessage":
                return message(request, user, project);
            case "RequestUsers":
                return users(request, project);
            case "RequestShares":
                return shares(project);
            case "RequestPictures":
                return pictures(project);
            default:
                return action(request, user, project);
        }
    }

    //
    // Requests
    //
    private JsonObject login(JsonObject request)
    {
        String loginName = string(request, "Identifier");
        String password = string(request, "Password");
        for (User user : _users)
        {
            if (!user._isDeleted && user._loginName.equalsIgnoreCase(loginName) && user._password.equals(password))
            {
                return userReply(user, user._projectIds.isEmpty() ? null : findProject(user._projectIds.get(0)), true);
            }
        }
        return response("ResponseUser", 1);
    }

    /**
     * No mail goes out: the new password is recorded in the outbox. The reply is the same whether
     * or not an account matched.
     */
    private JsonObject password(JsonObject request)
    {
        String mail = string(request, "Mail");
        for (User user : _users)
        {
            if (mail != null && (mail.equalsIgnoreCase(user._loginName) || mail.equalsIgnoreCase(user._metadata.get(MetadataMail))))
            {
                StringBuilder password = new StringBuilder();
                for (int i = 0; i < 10; i++) password.append(PasswordCharacters.charAt(_random.nextInt(PasswordCharacters.length())));
                user._password = password.toString();
                _passwordOutbox.add(new PasswordMail(user._id, mail, user._password));
                break;
            }
        }
        return response("FTResponse", 0);
    }

    /**
     * Metadata and answers listed without a value are removed; a Photo that is absent or not a
     * stored file clears the photo.
     */
    private JsonObject userUpdate(JsonObject request, User user, Project project)
    {
        JsonObject update = object(request, "User");
        if (update != null)
        {
            if (update.has("IsConfirmed")) user._isConfirmed = bool(update, "IsConfirmed");
            for (JsonElement element : array(update, "Metadatas"))
            {
                JsonObject metadata = element.getAsJsonObject();
                Integer id = integer(metadata, "Id");
                if (id == null || MetadataServerIds.contains(id)) continue;
                String value = string(metadata, "Value");
                if (value == null || value.isEmpty()) user._metadata.remove(id);
                else user._metadata.put(id, value);
            }
            for (JsonElement element : array(update, "Questions"))
            {
                JsonObject question = element.getAsJsonObject();
                String identifier = string(question, "Identifier");
                if (identifier == null) continue;
                String answer = string(question, "Answer");
                if (answer == null || answer.isEmpty()) user._answers.remove(identifier);
                else user._answers.put(identifier, answer);
            }
            String photoHash = BackendFiles.baseName(string(object(update, "Photo"), "Hash"));
            user._photoHash = photoHash != null && findResource(photoHash, null) != null ? photoHash : null;
        }
        user._rev = ++_rev;
        return userReply(user, project, true);
    }

    private JsonObject upload(BackendFiles.Part file)
    {
        if (file == null) return response("FTResponse", 3);
        String hash = BackendFiles.sha1(file._data);
        BackendFiles.Resource resource = _resources.get(hash);
        if (resource == null)
        {
            String fileName = BackendFiles.baseName(file._fileName);
            int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
            resource = BackendFiles.resource(file._data, hash, dot < 0 ? null : fileName.substring(dot + 1), fileName);
            resource._id = _nextResourceId++;
            _resources.put(hash, resource);
        }
        return resourceReply(resource);
    }

    private byte[] resource(JsonObject request)
    {
        String name = BackendFiles.baseName(string(request, "HashWithExtension"));
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        BackendFiles.Resource resource = dot < 0 ? findResource(name, null) : findResource(name.substring(0, dot), name.substring(dot + 1));
        return resource == null ? null : resource._data;
    }

    private Object projectPackage(JsonObject request, Project project)
    {
        if (bool(request, "IsFileRequest")) return project._packageZip;
        JsonObject reply = response("ResponseProjectPackage", 0);
        reply.addProperty("Timestamp", project._packageZip == null ? 0 : project._packageRev);
        return reply;
    }

    /**
     * Changes since the Timestamp that the user may see: own messages, messages to the user,
     * timeline posts and notifications (no receiver), and comments on content (a receiver that is
     * no user). The users those messages name come along.
     */
    private JsonObject messages(JsonObject request, User user, Project project)
    {
        int since = intOr(request, "Timestamp", 0);
        JsonArray messages = new JsonArray();
        Set<Integer> userIds = new LinkedHashSet<>();
        for (Message message : _messages)
        {
            if (message._projectId != project._id || message._rev <= since) continue;
            User receiver = findUserWithIdentifier(message._receiver);
            if (message._senderId != user._id && receiver != null && receiver != user) continue;
            messages.add(messageReply(message));
            userIds.add(message._senderId);
            if (receiver != null) userIds.add(receiver._id);
        }
        JsonArray users = new JsonArray();
        for (Integer id : userIds)
        {
            User other = findUser(id);
            if (other != null && other != user) users.add(userReply(other, project, false));
        }
        JsonObject reply = response("ResponseMessages", 0);
        reply.addProperty("Timestamp", _rev);
        reply.add("Messages", messages);
        reply.add("Users", users);
        return reply;
    }

    /**
     * A new message (by Identifier), an edit or a delete (IsDeleted keeps a tombstone). Only the
     * sender may change a message; the sender is always the requesting user.
     */
    private JsonObject message(JsonObject request, User user, Project project)
    {
        JsonObject item = object(request, "Message");
        String identifier = string(item, "Identifier");
        if (identifier == null) return response("FTResponse", 3);
        Message message = null;
        for (Message stored : _messages)
        {
            if (stored._identifier.equals(identifier)) message = stored;
        }
        if (message != null && message._senderId != user._id) return response("FTResponse", 2);
        if (message == null)
        {
            int now = (int) (System.currentTimeMillis() / 1000);
            message = new Message();
            message._id = _nextMessageId++;
            message._identifier = identifier;
            message._projectId = project._id;
            message._senderId = user._id;
            message._senderRoleId = user._roleId;
            String receiver = string(item, "Receiver");
            message._receiver = receiver == null || receiver.isEmpty() ? null : receiver;
            message._receiverRoleId = message._receiver == null ? 3 : 0;
            message._createdOn = intOr(item, "PropertyCreatedOn", intOr(item, "CreatedOn", now));
            message._visibleFrom = intOr(item, "VisibleFrom", message._createdOn);
            _messages.add(message);
        }
        if (bool(item, "IsDeleted"))
        {
            message._isDeleted = true;
        }
        else
        {
            message._text = string(item, "Text");
            String resourceHash = BackendFiles.baseName(string(object(item, "Resource"), "Hash"));
            message._resourceHash = resourceHash != null && findResource(resourceHash, null) != null ? resourceHash : null;
            message._data = object(item, "Data");
        }
        message._rev = ++_rev;
        return messageReply(message);
    }

    /**
     * Project members changed since the Timestamp; deleted users only as UserId, Identifier and
     * IsDeleted.
     */
    private JsonObject users(JsonObject request, Project project)
    {
        int since = intOr(request, "Timestamp", 0);
        JsonArray users = new JsonArray();
        for (User user : _users)
        {
            if (!user._projectIds.contains(project._id) || user._rev <= since) continue;
            if (user._isDeleted)
            {
                JsonObject deleted = response("ResponseUser", 0);
                deleted.addProperty("UserId", user._id);
                deleted.addProperty("Identifier", user._identifier);
                deleted.addProperty("IsDeleted", true);
                users.add(deleted);
            }
            else users.add(userReply(user, project, false));
        }
        JsonObject reply = response("ResponseUsers", 0);
        reply.addProperty("Timestamp", _rev);
        reply.add("Users", users);
        return reply;
    }

    private JsonObject shares(Project project)
    {
        Map<String, Integer> counts = new TreeMap<>();
        for (JsonObject action : _actions)
        {
            String target = string(action, "TargetIdentifier");
            if (intOr(action, "Action", 0) == ActionShare && intOr(action, "ProjectId", 0) == project._id && target != null) counts.merge(target, 1, Integer::sum);
        }
        JsonObject shares = new JsonObject();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) shares.addProperty(entry.getKey(), entry.getValue());
        JsonObject reply = response("ResponseShares", 0);
        reply.add("Shares", shares);
        return reply;
    }

    private JsonObject pictures(Project project)
    {
        JsonArray pictures = new JsonArray();
        for (JsonElement element : array(project._fixture, "Pictures"))
        {
            JsonObject item = element.getAsJsonObject();
            BackendFiles.Resource resource = findResource(string(item, "Hash"), null);
            if (resource == null) continue;
            JsonObject picture = resourceReply(resource);
            picture.addProperty("TakenOn", integer(item, "TakenOn"));
            pictures.add(picture);
        }
        JsonObject reply = response("ResponsePictures", 0);
        reply.add("Pictures", pictures);
        return reply;
    }

    private JsonObject action(JsonObject request, User user, Project project)
    {
        JsonObject action = new JsonObject();
        action.addProperty("UserId", user._id);
        action.addProperty("ProjectId", project._id);
        action.addProperty("Action", intOr(request, "Action", 0));
        action.addProperty("TargetIdentifier", string(request, "TargetIdentifier"));
        action.addProperty("Data", string(request, "Data"));
        action.addProperty("CreatedOn", intOr(request, "CreatedOn", (int) (System.currentTimeMillis() / 1000)));
        _actions.add(action);
        return response("FTResponse", 0);
    }

    //
    // Replies
    //
    private static JsonObject response(String classIdentifier, int statusCode)
    {
        JsonObject reply = new JsonObject();
        reply.addProperty("ClassIdentifier", classIdentifier);
        reply.addProperty("StatusCode", statusCode);
        return reply;
    }

    /**
     * Metadatas, Questions and Projects are always present. Full: question definitions and the
     * user's projects; otherwise questions only as Identifier and Answer, and no projects.
     */
    private JsonObject userReply(User user, Project project, boolean full)
    {
        JsonObject reply = response("ResponseUser", 0);
        reply.addProperty("UserId", user._id);
        reply.addProperty("Id", user._id);
        reply.addProperty("Identifier", user._identifier);
        reply.addProperty("RoleId", user._roleId);
        reply.addProperty("IsConfirmed", user._isConfirmed);
        BackendFiles.Resource photo = user._photoHash == null ? null : findResource(user._photoHash, null);
        if (photo != null) reply.add("Photo", resourceReply(photo));

        JsonArray metadatas = new JsonArray();
        JsonArray questions = new JsonArray();
        JsonArray projects = new JsonArray();
        if (project != null)
        {
            for (JsonElement element : array(project._fixture, "Metadatas"))
            {
                JsonObject metadata = element.getAsJsonObject().deepCopy();
                metadata.addProperty("ClassIdentifier", "ResponseMetadata");
                String value = user._metadata.get(integer(metadata, "Id"));
                if (value != null) metadata.addProperty("Value", value);
                metadatas.add(metadata);
            }
            for (JsonElement element : array(project._fixture, "Questions"))
            {
                JsonObject question = full ? element.getAsJsonObject().deepCopy() : new JsonObject();
                question.addProperty("ClassIdentifier", "ResponseQuestion");
                String identifier = string(element.getAsJsonObject(), "Identifier");
                question.addProperty("Identifier", identifier);
                for (JsonElement answer : array(question, "Answers")) answer.getAsJsonObject().addProperty("ClassIdentifier", "ResponseQuestionAnswer");
                if (user._answers.get(identifier) != null) question.addProperty("Answer", user._answers.get(identifier));
                questions.add(question);
            }
        }
        if (full)
        {
            for (Integer projectId : user._projectIds)
            {
                JsonObject item = findProject(projectId)._fixture.getAsJsonObject("Project").deepCopy();
                item.addProperty("ClassIdentifier", "ResponseProject");
                item.addProperty("Id", projectId);
                projects.add(item);
            }
        }
        reply.add("Metadatas", metadatas);
        reply.add("Questions", questions);
        reply.add("Projects", projects);
        return reply;
    }

    private JsonObject messageReply(Message message)
    {
        JsonObject reply = response("ResponseMessage", 0);
        reply.addProperty("MessageId", message._id);
        reply.addProperty("Identifier", message._identifier);
        reply.addProperty("IsDeleted", message._isDeleted);
        reply.addProperty("Sender", message._senderId);
        if (message._receiver != null) reply.addProperty("Receiver", message._receiver);
        reply.addProperty("SenderRoleId", message._senderRoleId);
        reply.addProperty("ReceiverRoleId", message._receiverRoleId);
        reply.addProperty("PropertyCreatedOn", message._createdOn);
        reply.addProperty("CreatedOn", message._createdOn);
        reply.addProperty("VisibleFrom", message._visibleFrom);
        if (message._text != null) reply.addProperty("Text", message._text);
        BackendFiles.Resource resource = message._resourceHash == null ? null : findResource(message._resourceHash, null);
        if (resource != null) reply.add("Resource", resourceReply(resource));
        if (message._data != null) reply.add("Data", message._data.deepCopy());
        return reply;
    }

    private static JsonObject resourceReply(BackendFiles.Resource resource)
    {
        JsonObject reply = response("FTResponseResource", 0);
        reply.addProperty("Id", resource._id);
        reply.addProperty("Hash", resource._hash);
        reply.addProperty("Extension", resource._extension);
        reply.addProperty("FileName", resource._fileName);
        reply.addProperty("MediaType", resource.getMediaType());
        reply.addProperty("Type", resource.getMediaType().substring(0, resource.getMediaType().indexOf('/')));
        reply.addProperty("Size", resource._data.length);
        reply.addProperty("PixelWidth", resource._pixelWidth);
        reply.addProperty("PixelHeight", resource._pixelHeight);
        return reply;
    }

    //
    // Lookups
    //
    private User findUser(int id)
    {
        for (User user : _users)
        {
            if (user._id == id) return user;
        }
        return null;
    }

    private User findUserWithIdentifier(String identifier)
    {
        for (User user : _users)
        {
            if (user._identifier.equals(identifier)) return user;
        }
        return null;
    }

    private Project findProject(int id)
    {
        for (Project project : _projects)
        {
            if (project._id == id) return project;
        }
        return null;
    }

    /**
     * The requested project if the user belongs to it; without one, the user's first project.
     */
    private Project projectOfUser(User user, int projectId)
    {
        if (projectId == 0) return user._projectIds.isEmpty() ? null : findProject(user._projectIds.get(0));
        return user._projectIds.contains(projectId) ? findProject(projectId) : null;
    }

    /**
     * A stored file, else a file named by the bare hash or hash.extension in the fixture resources
     * or a package directory; found files are kept.
     */
    private BackendFiles.Resource findResource(String hash, String extension)
    {
        BackendFiles.Resource resource = _resources.get(hash);
        if (resource != null) return resource;
        List<String> names = new ArrayList<>(List.of(hash));
        if (extension != null) names.add(hash + "." + extension);
        for (String name : names)
        {
            byte[] data = BackendFiles.readFixtureFile("resources/" + name);
            for (Project project : _projects)
            {
                if (data == null) data = BackendFiles.readFile(new File(project._packageDirectory, name));
            }
            if (data != null)
            {
                resource = BackendFiles.resource(data, hash, extension, null);
                resource._id = _nextResourceId++;
                _resources.put(hash, resource);
                return resource;
            }
        }
        return null;
    }

    //
    // JSON values (every number may arrive as a float)
    //
    private static JsonElement value(JsonObject object, String key)
    {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    private static Integer integer(JsonObject object, String key)
    {
        JsonElement element = value(object, key);
        return element == null ? null : (int) element.getAsDouble();
    }

    private static int intOr(JsonObject object, String key, int fallback)
    {
        Integer value = integer(object, key);
        return value == null ? fallback : value;
    }

    private static String string(JsonObject object, String key)
    {
        JsonElement element = value(object, key);
        return element == null ? null : element.getAsString();
    }

    private static boolean bool(JsonObject object, String key)
    {
        JsonElement element = value(object, key);
        return element != null && element.getAsBoolean();
    }

    private static JsonObject object(JsonObject object, String key)
    {
        JsonElement element = value(object, key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject object, String key)
    {
        JsonElement element = value(object, key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }
}
