<?xml version="1.0" encoding="UTF-8"?>
<?name Matcher per plan?>
<?description Matcherna på varje plan i tidsordning?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Matcher per plan</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$matches[generate-id() = generate-id(key('match-arena', @arena)[1])]">
			<xsl:sort select="@arena"/>
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@arena"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="key('match-arena', @arena)[count(. | key('match-id', @id)[1]) = 1]"/>
				<xsl:with-param name="chrono" select="true()"/>
				<xsl:with-param name="cols" select="'date time nr category teams result'"/>
				<xsl:with-param name="widths" select="'2 1 1 2 6 2'"/>
				<xsl:with-param name="heads">Datum|Tid|Nr|Klass|Match|Resultat</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
