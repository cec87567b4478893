var iconUri = "{base}/res/", linkStyle = "{base}/res/";
var appList = [
{app:"Alpha",link:linkStyle+"alpha.apk",icon:iconUri+"2001.png",desc:"Première app","pkg":"com.example.alpha","id":2001},
{app:"Beta",link:linkStyle+"beta.apk",icon:iconUri+"2002.png",desc:"Second app","pkg":"com.example.beta","id":2002},
{app:"Gamma",link:linkStyle+"gamma.apk",icon:iconUri+"2003.png",desc:"Third app","pkg":"com.example.gamma","id":2003}
];
